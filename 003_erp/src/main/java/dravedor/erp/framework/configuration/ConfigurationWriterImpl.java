/*
 * Builds a dom4j document that mirrors the section tree, with the root named after the
 * configuration, and writes it pretty-printed. Properties become property elements with a name
 * attribute, and sections become nested elements, so ConfigurationFactoryImpl can read the output
 * back.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 将配置信息按ConfigurationFactoryImpl读取的XML格式写入文件（UTF-8）。
 */
public class ConfigurationWriterImpl implements ConfigurationWriter {

	@Override
	public void writeConfiguration(Configuration configuration, File configFile) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(configuration.getName());
		writeSection(root, configuration);

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// FileOutputStream truncates an existing file, and try-with-resources closes the stream on
		// both success and failure.
		try (OutputStream out = new FileOutputStream(configFile)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			// Flush pushes XMLWriter's buffered output into the stream before it is closed.
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入配置文件%s出错！", configFile.getAbsolutePath()), e);
		}
	}

	/**
	 * 先写属性，再写子配置节。
	 */
	private void writeSection(Element element, ConfigurationSection section) {
		// All properties are written before child sections, so the order may differ from the file
		// that was read.
		for (Map.Entry<String, String> property : section.getProperties().entrySet()) {
			element.addElement("property").addAttribute("name", property.getKey()).setText(property.getValue());
		}
		// Sections that share a name are written one after another, in list order.
		for (List<ConfigurationSection> sections : section.getSections().values()) {
			for (ConfigurationSection childSection : sections) {
				writeSection(element.addElement(childSection.getName()), childSection);
			}
		}
	}

}
