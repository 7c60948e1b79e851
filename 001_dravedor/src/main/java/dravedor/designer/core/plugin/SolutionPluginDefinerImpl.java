/*
 * Builds the plugin definition in memory as a dom4j document and then writes it in one step to
 * ApplicationPlugin.xml in the plugin directory. The dependency elements come from the shared
 * helper SolutionDefinerV1Impl.addDependencies.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * ApplicationPlugin.xml：solutionPlugin下的id、name、label、version、solutionName、frameworkVersion
 * 及dependencies，即SolutionPluginResolverImpl及插件打包所读的内容
 */
public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {

	private static Logger log = Logger.getLogger(SolutionPluginDefinerImpl.class);

	@Override
	public void defineSolutionPlugin(String solutionName, String id, String name, String version, String label,
			List<Dependency> dependencies, File solutionPluginDir) {
		log.info(String.format("为%s方案的插件%s生成方案插件定义文件，版本为%s", solutionName, name, version));
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("solutionPlugin");
		root.addElement("id").setText(id);
		root.addElement("name").setText(name);
		// A null label is written as empty text, so the label element is always present.
		root.addElement("label").setText(label == null ? "" : label);
		root.addElement("version").setText(version);
		root.addElement("solutionName").setText(solutionName);
		// The framework version is taken from the running framework, not from a parameter, so the
		// file records which framework produced it.
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		SolutionDefinerV1Impl.addDependencies(root, dependencies);
		FileUtils.writeDocumentToFile(new File(solutionPluginDir, "ApplicationPlugin.xml"), doc);
	}
}
