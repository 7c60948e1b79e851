/*
 * Rewrites an extension's model/Extension.xml from scratch with the given name and versions,
 * keeping only the extension class name from any file already there.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * &lt;扩展目录&gt;/model/Extension.xml：solutionExtension下的solutionName、version、frameworkVersion及
 * solutionExtensionClass，即SolutionExtensionResolverImpl所读的内容。已有Extension.xml中的扩展类保留，
 * 否则为&lt;方案名称&gt;.layers.ext.core.SolutionExtension
 */
public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {

	private static Logger log = Logger.getLogger(SolutionExtensionDefinerV1Impl.class);

	@Override
	public void defineSolutionExtension(String solutionName, String version, String frameworkVersion,
			String solutionExtensionDir) {
		log.info(String.format("为%s方案扩展生成扩展定义文件，版本为%s", solutionName, version));
		File extensionConfigFile = new File(solutionExtensionDir, "model/Extension.xml");
		// The default class name comes from the solution name: solution demo gives
		// demo.layers.ext.core.SolutionExtension.
		String solutionExtensionClass = String.format("%s.layers.ext.core.SolutionExtension", solutionName);
		// An existing file is read only for its class name; all its other fields are replaced by
		// the arguments.
		if (extensionConfigFile.exists()) {
			String existedClass = FileUtils.readFileToDocument(extensionConfigFile).getRootElement()
					.elementTextTrim("solutionExtensionClass");
			// A missing or blank solutionExtensionClass keeps the default, since elementTextTrim
			// gives null or an empty string in those cases.
			if (StringUtils.isNotBlank(existedClass)) {
				solutionExtensionClass = existedClass;
			}
		}
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("solutionExtension");
		root.addElement("solutionName").setText(solutionName);
		root.addElement("version").setText(version);
		root.addElement("frameworkVersion").setText(frameworkVersion);
		root.addElement("solutionExtensionClass").setText(solutionExtensionClass);
		// Any previous file is replaced entirely.
		FileUtils.writeDocumentToFile(extensionConfigFile, doc);
	}
}
