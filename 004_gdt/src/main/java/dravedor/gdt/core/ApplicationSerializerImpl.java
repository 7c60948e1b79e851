/*
 * Builds an application package (.gpk) in a fresh temporary directory. It holds three files: the
 * solution pack written by PackSolutionLayer, a zip of the app's front-end files, and an
 * Application.xml giving id and version. The finished package is moved into the BakProject folder,
 * replacing any older file of the same name, and the layer definitions are then resolved again.
 * Each step wraps its failure in an ERPException naming the app. The temporary directory is
 * removed in every case, but the result file lies outside it and is kept.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationSerializerImpl implements ApplicationSerializer {

	@Override
	public File packApplication(PackSolutionLayer packAPP, String appId,
			String appVersion) throws Exception {

		// A random UUID name keeps two pack runs from sharing a working directory.
		File tmpDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID()
				.toString());
		tmpDir.mkdirs();
		try {

			// 产生包文件
			File applicationPack = new File(tmpDir, appId + ".gpk");

			// 解决方案打包
			File solutionPack = new File(tmpDir, appId + ".app");
			// The target file must be set before pack(), which writes the solution archive to it.
			packAPP.setpackFile(solutionPack);
			packAPP.pack();

			// pack() can return without error yet leave no file; this check turns that case into a
			// failure.
			if (!solutionPack.exists()) {
				throw new ERPException(String.format("应用%s应用打包异常", appId));
			}

			// 前端资源打包
			File webpage = new File(tmpDir, "webpage.zip");
			try {
				Map<String, Collection<File>> frontendResources = new HashMap<>();

				File webResourceDir = new File(FrameworkEnvironment.getDravedorDir(),
						"Project/Client/DravedorERP/apps/" + appId);
				// listFiles() gives null when the app has no client directory; the map then stays
				// empty.
				if (webResourceDir.listFiles() != null) {
					frontendResources.put("page",
							Arrays.asList(webResourceDir.listFiles()));
				}

				ZipUtils.zipFiles(webpage, frontendResources);
			} catch (Exception e) {
				throw new ERPException(String.format("应用%s前端资源打包错误", appId), e);
			}

			// 应用描述文件生成
			File appDescriptor = new File(tmpDir, "Application.xml");
			try {
				Document appDocument = DocumentHelper.createDocument();
				Element appElement = appDocument.addElement("application");
				appElement.addElement("id").setText(appId);
				appElement.addElement("version").setText(appVersion);

				// The descriptor holds only id and version, e.g.
				// <application><id>crm</id><version>1.0</version></application>.
				FileUtils.write(appDescriptor, appDocument.asXML(), "UTF-8");
			} catch (IOException e) {
				throw new ERPException(String.format("生成应用%s描述文件异常", appId), e);
			}

			// 压缩
			File targetFile = new File(FrameworkEnvironment.getDravedorDir(),
					"BakProject/" + applicationPack.getName());
			try {
				ZipUtil.zipFiles(applicationPack, "", new File[] { solutionPack,
						webpage, appDescriptor });

				// An existing package of the same name is deleted first so the move does not meet
				// it; a file that cannot be deleted stops the run.
				if (targetFile.exists()) {
					if (!targetFile.delete()) {
						throw new ERPException("应用打包时出现异常，"
								+ targetFile.getAbsolutePath()
								+ "已经存在，且被占用，无法删除。");
					}
				}
				FileUtils.moveFile(applicationPack, targetFile);
			} catch (IOException e) {
				throw new ERPException(String.format("应用%s整体打包时出现异常", appId), e);
			}

			// 重置显示图层
			LayerDefinationManager layermanager = ObjectContainer
					.getInstance(LayerDefinationManager.class);
			// Layers are resolved again only once the package has been moved into place.
			layermanager.resolveLayers();

			return targetFile;
		} finally {
			// This runs after success and after failure alike, so no temporary files are left.
			FileUtils.deleteQuietly(tmpDir);
		}
	}
}
