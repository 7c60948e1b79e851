/*
 * Writes one fixed XML file to a temporary directory and builds Configuration objects from it
 * through ConfigurationFactoryImpl. The one-argument build is read-only, and
 * ConfigurationMode.Editable allows changes. One test edits a configuration, writes it with
 * ConfigurationWriterImpl, reads it back and compares the whole section trees. The other two tests
 * check that changes throw ERPException in read-only mode and take effect in editable mode.
 * content() turns a section tree into nested sorted maps, so two trees compare with equals.
 */
package dravedor.erp.framework.configuration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

	/**
	 * The sample covers an escaped ampersand, a nested session-factory section, and two sibling
	 * logging-configuration sections that use the same property name. Those two must stay separate
	 * sections, not merge into one.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<configuration>\n"
			+ "  <general-configuration>\n"
			+ "    <property name=\"dravedor.framework.data.data_area_id\">demo</property>\n"
			+ "    <property name=\"dravedor.framework.data.data_area_label\">演示账套</property>\n"
			+ "  </general-configuration>\n"
			+ "  <hibernate-configuration>\n"
			+ "    <session-factory>\n"
			+ "      <property name=\"hibernate.connection.url\">jdbc:mysql://localhost:3306/demo?a=1&amp;b=2</property>\n"
			+ "      <property name=\"dialect\">org.hibernate.dialect.MySQLDialect</property>\n"
			+ "    </session-factory>\n"
			+ "  </hibernate-configuration>\n"
			+ "  <logging-configuration>\n"
			+ "    <property name=\"dravedor.framework.logging.database.user\">root</property>\n"
			+ "  </logging-configuration>\n"
			+ "  <logging-configuration>\n"
			+ "    <property name=\"dravedor.framework.logging.database.user\">second</property>\n"
			+ "  </logging-configuration>\n"
			+ "</configuration>\n";

	@TempDir
	File tempDir;

	/**
	 * Config.xml is overwritten on each call, and each test calls this once.
	 */
	private File writeXml() throws IOException {
		File file = new File(tempDir, "Config.xml");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** 配置节的完整内容（名、属性、子配置节），用于比较。 */
	private static Object content(ConfigurationSection section) {
		// A TreeMap fixes the key order. The "#name" and "#properties" keys cannot clash with
		// child section names, because XML element names cannot start with '#'.
		Map<String, Object> map = new TreeMap<String, Object>();
		map.put("#name", section.getName());
		// Copying into a TreeMap makes the comparison ignore the map type and iteration order that
		// getProperties returns.
		map.put("#properties", new TreeMap<String, String>(section.getProperties()));
		for (Map.Entry<String, List<ConfigurationSection>> entry : section.getSections().entrySet()) {
			// The child lists keep their order, so repeated sections must come back in file order:
			// root's logging section before second's.
			List<Object> list = new ArrayList<Object>();
			for (ConfigurationSection child : entry.getValue())
				list.add(content(child));
			map.put(entry.getKey(), list);
		}
		return map;
	}

	@Test
	void writtenConfigurationReadsBackTheSame() throws IOException {
		ConfigurationFactory factory = new ConfigurationFactoryImpl();
		// Editable mode is required for the setProperty call below; a read-only configuration
		// throws instead, as the next test shows.
		Configuration configuration = factory.buildConfiguration(writeXml(), ConfigurationMode.Editable);
		// This property is not in the file, so the round trip must carry in-memory edits as well
		// as parsed content.
		configuration.getSection("hibernate-configuration").getSection("session-factory")
				.setProperty("hibernate.connection.username", "dravedor");

		assertEquals("demo", configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_id"));
		// The parsed value holds a plain & where the file has &amp;.
		assertEquals("jdbc:mysql://localhost:3306/demo?a=1&b=2", configuration.getSection("hibernate-configuration")
				.getSection("session-factory").getProperty("hibernate.connection.url"));
		assertEquals(2, configuration.getSections("logging-configuration").size());

		// The output file has a different name from the source, so readBack can only come from
		// what the writer produced.
		File written = new File(tempDir, "dataArea.demo.xml");
		new ConfigurationWriterImpl().writeConfiguration(configuration, written);
		// The read-back copy is built read-only; content() only reads it, so that is enough.
		Configuration readBack = factory.buildConfiguration(written);

		assertEquals(content(configuration), content(readBack));
		assertEquals("dravedor", readBack.getSection("hibernate-configuration").getSection("session-factory")
				.getProperty("hibernate.connection.username"));
	}

	@Test
	void readOnlyConfigurationRefusesChanges() throws IOException {
		Configuration configuration = new ConfigurationFactoryImpl().buildConfiguration(writeXml());
		ConfigurationSection general = configuration.getSection("general-configuration");

		assertThrows(ERPException.class, () -> general.setProperty("x", "y"));
		assertThrows(ERPException.class, () -> general.addConfigurationSection(new ConfigurationSection("sub")));
		assertThrows(ERPException.class, () -> configuration.addConfigurationSection(new ConfigurationSection("sub")));
		// The refused setProperty left nothing behind, and an unknown name reads as null.
		assertEquals(null, general.getProperty("x"));
	}

	@Test
	void editableConfigurationAcceptsChanges() throws IOException {
		Configuration configuration = new ConfigurationFactoryImpl().buildConfiguration(writeXml(), ConfigurationMode.Editable);
		ConfigurationSection general = configuration.getSection("general-configuration");

		assertDoesNotThrow(() -> general.setProperty("x", "y"));
		assertDoesNotThrow(() -> general.addConfigurationSection(new ConfigurationSection("sub")));
		// Adding at the top level works as well as inside a section, and getSection finds the new
		// section by its name.
		assertDoesNotThrow(() -> configuration.addConfigurationSection(new ConfigurationSection("domain-configuration")));
		assertEquals("y", general.getProperty("x"));
		assertEquals("sub", general.getSection("sub").getName());
		assertEquals("domain-configuration", configuration.getSection("domain-configuration").getName());
	}
}
