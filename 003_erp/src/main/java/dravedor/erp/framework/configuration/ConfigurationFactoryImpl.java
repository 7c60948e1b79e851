/*
 * Parses the file with dom4j's SAXReader and names the root Configuration after the root element.
 * It then walks the elements recursively: property children become name and value pairs, and every
 * other child becomes a nested section in the same mode.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取XML配置文件。根元素为Configuration；&lt;property name="..."&gt;值&lt;/property&gt;为属性，
 * 其他子元素为以元素名命名的配置节，可逐层嵌套。
 */
public class ConfigurationFactoryImpl implements ConfigurationFactory {

	@Override
	public Configuration buildConfiguration(File configFile) {
		return buildConfiguration(configFile, ConfigurationMode.ReadOnly);
	}

	@Override
	public Configuration buildConfiguration(File configFile, ConfigurationMode configurationMode) {
		Document document;
		try {
			document = new SAXReader().read(configFile);
		} catch (DocumentException e) {
			// Parse errors become an ERPException that carries the file's absolute path.
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取配置文件%s出错！", configFile.getAbsolutePath()), e);
		}
		Element root = document.getRootElement();
		Configuration configuration = new Configuration(root.getName(), configurationMode);
		loadSection(configuration, root, configurationMode);
		return configuration;
	}

	/**
	 * 将元素下的属性和子配置节装入配置节。
	 */
	@SuppressWarnings("unchecked")
	private void loadSection(ConfigurationSection section, Element element, ConfigurationMode configurationMode) {
		for (Element child : (List<Element>) element.elements()) {
			if ("property".equals(child.getName())) {
				// The text is trimmed. A property without a name attribute is passed with a null
				// name, and repeated names are passed in document order.
				section.setPropertyInternal(child.attributeValue("name"), child.getTextTrim());
			} else {
				// Recursion handles any depth. For example, element a containing element b, which
				// holds property x with text 1, yields section a holding section b with x set to
				// 1.
				ConfigurationSection childSection = new ConfigurationSection(child.getName(), configurationMode);
				loadSection(childSection, child, configurationMode);
				// A child is attached only after it has been filled. getSections keeps a list per
				// name, so repeated element names can coexist.
				section.addConfigurationSectionInternal(childSection);
			}
		}
	}

}
