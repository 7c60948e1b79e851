/*
 * Builds SolutionPluginDefinition objects from disk. resolveSolutionPlugins walks every solution
 * folder under a root and resolves each plugin folder or .plugin file in it. resolveSolutionPlugin
 * decides which form a path is and unpacks packages, after which both forms go through
 * resolveSolutionPluginDir. That method checks the model and binary folders, unpacks a packed
 * model, validates ApplicationPlugin.xml and copies its fields into a new definition. Unpacking,
 * model handling and XML reading are delegated to static helpers of SolutionResolverImpl.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Reads solution plugins under the plg layer root, which holds one folder per solution:
 * plg/<solution>/<plugin>/{ApplicationPlugin.xml, model, binary} (Source) or
 * plg/<solution>/<plugin>.plugin, a package of the same layout (Package), unpacked to the temp
 * directory first. ApplicationPlugin.xml: root solutionPlugin with id, name, label, version,
 * solutionName and the optional dependencies element.
 */
public class SolutionPluginResolverImpl implements SolutionPluginResolver {
	private static Logger log = Logger.getLogger(SolutionPluginResolverImpl.class);

	private static final String SOLUTION_PLUGIN_CONFIG_FILE = "ApplicationPlugin.xml";
	private static final String SOLUTION_PLUGIN_PACKAGE_SUFFIX = ".plugin";

	@Override
	public List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException {
		log.info(String.format("开始解析方案插件，方案插件的根目录为：%s", solutionPluginsPath));
		File solutionPluginsDir = new File(solutionPluginsPath);
		// Unlike a bad plugin, which is only logged, a bad root stops the whole scan with an
		// exception.
		if (!solutionPluginsDir.exists() || !solutionPluginsDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的方案插件定义根目录：%s", solutionPluginsPath));
		}
		List<SolutionPluginDefinition> solutionPlugins = new ArrayList<SolutionPluginDefinition>();
		// Only folders directly under the root count as solution folders; loose files there are
		// ignored.
		File[] solutionDirs = solutionPluginsDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// listFiles returns null on an I/O error, which is treated as having no solutions.
		if (solutionDirs == null) {
			return solutionPlugins;
		}
		for (File solutionDir : solutionDirs) {
			File[] files = solutionDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					// Entries that are neither a .plugin file nor a complete plugin folder are
					// skipped without any log entry.
					return isSolutionPluginFile(file) || isSolutionPluginDir(file);
				}
			});
			if (files == null) {
				continue;
			}
			for (File file : files) {
				log.info(String.format("开始解析方案插件：%s", file.getName()));
				// A plugin that fails to resolve is logged and skipped; the others are still
				// resolved.
				try {
					solutionPlugins.add(resolveSolutionPlugin(file));
				} catch (Exception e) {
					log.warn(String.format("方案插件解析错误：%s", file.getAbsolutePath()), e);
				}
			}
		}
		log.info(String.format("共解析到%s个方案插件", solutionPlugins.size()));
		return solutionPlugins;
	}

	@Override
	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException {
		// A package is unpacked to a temporary folder and resolved there in Package mode, so the
		// recorded plugin directory is the unpacked copy, not the .plugin file.
		if (isSolutionPluginFile(solutionPluginPath)) {
			File solutionPluginTempDir = SolutionResolverImpl.unpackToTempDirectory(solutionPluginPath, "unpackplugins");
			return resolveSolutionPluginDir(solutionPluginTempDir, SolutionPluginDeploymentMode.Package);
		} else if (isSolutionPluginDir(solutionPluginPath)) {
			return resolveSolutionPluginDir(solutionPluginPath, SolutionPluginDeploymentMode.Source);
		}
		// A path that fits neither form, for example a folder without a binary subfolder, is
		// rejected.
		throw new ERPException(String.format("%s并不是符合规范的方案插件包或方案插件目录！", solutionPluginPath.getName()));
	}

	@Override
	public boolean isSolutionPluginDir(File dir) {
		// A folder counts as a plugin only when all three entries are present; if one is missing,
		// the scan leaves the folder out instead of failing.
		return dir.isDirectory()
				&& new File(dir, SOLUTION_PLUGIN_CONFIG_FILE).isFile()
				&& new File(dir, "model").isDirectory()
				&& new File(dir, "binary").isDirectory();
	}

	@Override
	public boolean isSolutionPluginFile(File file) {
		// The suffix check is case-sensitive, so "a.PLUGIN" is not treated as a package.
		return file.isFile() && file.getName().endsWith(SOLUTION_PLUGIN_PACKAGE_SUFFIX);
	}

	private SolutionPluginDefinition resolveSolutionPluginDir(File solutionPluginDir,
			SolutionPluginDeploymentMode deploymentMode) throws IOException {
		File modelDir = new File(solutionPluginDir, "model");
		// Unpacked packages reach this point without isSolutionPluginDir having run, so the
		// folders are checked here again.
		if (!modelDir.isDirectory() || !new File(solutionPluginDir, "binary").isDirectory()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
		}
		// A packed model (model/<name>.got) is unpacked and used as the model directory.
		modelDir = SolutionResolverImpl.unpackGotModel(modelDir, solutionPluginDir, "方案插件");

		File solutionPluginConfigFile = new File(solutionPluginDir, SOLUTION_PLUGIN_CONFIG_FILE);
		Element root = SolutionResolverImpl.readDefinitionRoot(solutionPluginConfigFile, "方案插件");
		// A plugin is keyed by name and belongs to one solution.
		if (!"solutionPlugin".equals(root.getName()) || StringUtils.isBlank(root.elementText("name"))
				|| StringUtils.isBlank(root.elementText("solutionName"))) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案插件的定义不合法：%s", solutionPluginConfigFile.getAbsolutePath()));
		}
		SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
		// id, name, version and solutionName are trimmed while label is kept as written. dom4j
		// returns null for an absent child, so a missing id, label or version stays null.
		solutionPlugin.setId(root.elementTextTrim("id"));
		solutionPlugin.setName(root.elementTextTrim("name"));
		solutionPlugin.setLabel(root.elementText("label"));
		solutionPlugin.setVersion(root.elementTextTrim("version"));
		solutionPlugin.setSolutionName(root.elementTextTrim("solutionName"));
		solutionPlugin.setDeploymentMode(deploymentMode);
		solutionPlugin.setSolutionPluginDir(solutionPluginDir.getAbsolutePath());
		// The stored model path is the one returned by unpackGotModel, which may differ from
		// solutionPluginDir/model when the model was packed.
		solutionPlugin.setPluginModelDir(modelDir.getAbsolutePath());
		return solutionPlugin;
	}
}
