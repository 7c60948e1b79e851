/*
 * Assembles an application package in the temp directory: the solution archive, a zip of the app's
 * web resources and an Application.xml holding id and version are zipped into appId.gpk, which
 * then replaces any same-named file in BakProject. A failure at any stage surfaces as an
 * ERPException naming the appId.
 */
package dravedor.gdt.core;

import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationSerializerImpl implements ApplicationSerializer {

	/**
	 * Builds appId.gpk from the solution archive, the web resources and an Application.xml
	 * descriptor, then moves it into BakProject under the Dravedor directory and returns it. The
	 * solution archive comes from SolutionSerializer, so packAPP is not used.
	 */
	@Override
	public File packApplication(PackSolutionLayer packAPP, String appId, String appVersion) {
		File tmpDir = FileUtils.getTempDirectory();
		tmpDir.mkdirs();
		File applicationPack = new File(tmpDir, appId + ".gpk");
		File solutionPack = new File(tmpDir, appId + ".app");
		
		SolutionSerializer solutionSerializer =
				ObjectContainer.getInstance(SolutionSerializer.class);
		solutionSerializer.packSolution(appId, tmpDir);
		// packSolution has to leave tmpDir/appId.app behind; if that file is missing, packing
		// stops here, before any web or descriptor work.
		if (!solutionPack.exists())
			throw new ERPException(String.format("应用%s方案打包异常", appId));
		
		File webpage = new File(tmpDir, "webpage.zip");
		try {
			File webResourceDir =
					new File(
							FrameworkEnvironment.getDravedorDir(),
							"Project/Client/DravedorERP/apps/" + appId);
			// listFiles returns null when apps/appId is missing or is not a directory, so an empty
			// list is zipped instead of null.
			File[] files = webResourceDir.listFiles();
			ZipUtils.zipFiles(webpage,
					Arrays.asList(files == null ? new File[0] : files));
		} catch (Exception e) {
			throw new ERPException(String.format("应用%s前端资源打包错误", appId), e);
		}
		
		File appDescriptor = new File(tmpDir, "Application.xml");
		try {
			Document appDocument = DocumentHelper.createDocument();
			Element appElement = appDocument.addElement("application");
			// For appId crm and version 1.0 the root element reads
			// <application><id>crm</id><version>1.0</version></application>.
			appElement.addElement("id").setText(appId);
			appElement.addElement("version").setText(appVersion);
			FileUtils.write(appDescriptor, appDocument.asXML(), "UTF-8");
		} catch (IOException e) {
			throw new ERPException(String.format("生成应用%s描述文件异常", appId), e);
		}
		
		try {
			ZipUtil.zipFiles(applicationPack, "", new File[]{solutionPack, webpage, appDescriptor});
			File targetFile = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + applicationPack.getName());
			// An earlier package for the same appId is removed first so the moved file takes its
			// place.
			if (targetFile.exists())
				targetFile.delete();
			FileUtils.moveFile(applicationPack, targetFile);
			return targetFile;
		} catch (IOException e) {
			throw new ERPException(String.format("应用%s整体打包时出现异常", appId), e);
		}
	}

}
