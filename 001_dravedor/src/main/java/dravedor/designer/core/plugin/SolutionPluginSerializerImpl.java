/*
 * Packs a source-deployed solution plugin into a .plugin file named after it. It first checks that
 * the plugin is registered, source-deployed, not already packed and has a model directory. It then
 * stages three things in a unique temporary directory: a zipped model, the binary output from
 * SolutionPluginSourcePacker and a copy of ApplicationPlugin.xml. Finally it zips that directory's
 * contents into the package and deletes the staging directory.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 同方案的打包：在临时目录中生成model/&lt;插件名称&gt;.got、binary及ApplicationPlugin.xml，
 * 再打包为&lt;插件名称&gt;.plugin，即SolutionPluginResolverImpl解析的插件包
 */
public class SolutionPluginSerializerImpl implements SolutionPluginSerializer {

	private static Logger log = Logger.getLogger(SolutionPluginSerializerImpl.class);

	@Override
	public void packSolutionPlugin(String solutionPluginName, File targetPath) {
		log.info(String.format("开始将方案插件%s序列化为插件包", solutionPluginName));
		SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		if (!definitionManager.solutionPluginExists(solutionPluginName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案插件%s不存在", solutionPluginName));
		}
		SolutionPluginDefinition solutionPlugin = definitionManager.getSolutionPlugin(solutionPluginName);
		if (solutionPlugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案插件%s不是源码方式部署", solutionPluginName));
		}
		File pluginPack = new File(targetPath, solutionPluginName + ".plugin");
		// An existing package is never overwritten; the caller must remove or move it first.
		if (pluginPack.exists()) {
			throw new ERPException(String.format("方案插件包文件已存在：%s", pluginPack.getAbsolutePath()));
		}
		File modelDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginModelDir(solutionPlugin.getSolutionName(), solutionPluginName);
		if (!modelDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在方案插件的模型及资源文件：%s", modelDir.getAbsolutePath()));
		}
		// A random UUID in the directory name keeps repeated or concurrent packs from sharing a
		// staging area.
		File tmpDir = new File(FileUtils.getTempDirectory(), "SolutionPluginPack".concat(UUID.randomUUID().toString()));
		try {
			File gotPack = new File(tmpDir, "model/" + solutionPluginName + ".got");
			gotPack.getParentFile().mkdirs();
			// The model directory's children are zipped with an empty prefix, so they sit at the
			// root of the .got file rather than under a model folder.
			ZipUtil.zipFiles(gotPack, "", modelDir.listFiles());
			// The source packer throws a WARN ERPException when the classes directory is missing;
			// it is not an IOException, so it passes through here while the finally block still
			// cleans up.
			ObjectContainer.getInstance(SolutionPluginSourcePacker.class).packSolutionPluginSource(solutionPluginName,
					new File(tmpDir, "binary"));
			FileUtils.copyFile(new File(solutionPlugin.getSolutionPluginDir(), "ApplicationPlugin.xml"),
					new File(tmpDir, "ApplicationPlugin.xml"));
			// The target directory is created only after staging has succeeded.
			targetPath.mkdirs();
			// Zipping the children of tmpDir puts model, binary and ApplicationPlugin.xml at the
			// root of the package.
			ZipUtil.zipFiles(pluginPack, "", tmpDir.listFiles());
			log.info(String.format("成功打包方案插件，插件包位于：%s", pluginPack.getAbsolutePath()));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包方案插件%s时出现错误", solutionPluginName), e);
		} finally {
			// Runs on both success and failure, so no staging directory is left behind.
			FileUtils.deleteQuietly(tmpDir);
		}
	}
}
