/*
 * Checks two version rules. PackageConstant.versionCheck accepts only three dot-separated numbers.
 * VersionParser splits a version string into major and minor parts.
 */
package dravedor.gdt.depend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.actions.JDTPluginInfo;
import dravedor.gdt.util.PackageConstant;

import org.junit.jupiter.api.Test;

/**
 * 打包版本：版本号须符合x.y.z；默认依赖取版本号的主版本、次版本
 */
class VersionParserTest {

	@Test
	void aPackVersionMustBeThreeNumbers() {
		assertTrue(PackageConstant.versionCheck("1.0.0"));
		assertTrue(PackageConstant.versionCheck("3.11.20"));
		// A leading zero in a later part is accepted, while a major part of 0 ("0.1.0") is
		// rejected below.
		assertTrue(PackageConstant.versionCheck("1.0.09"));
		assertFalse(PackageConstant.versionCheck("1.0"));
		assertFalse(PackageConstant.versionCheck("1.0.0.1"));
		// Rejected although it has three numeric parts, because the major part is 0.
		assertFalse(PackageConstant.versionCheck("0.1.0"));
		assertFalse(PackageConstant.versionCheck("1.0.0-Beta1"));
		assertFalse(PackageConstant.versionCheck("1.a.0"));
		assertFalse(PackageConstant.versionCheck(""));
		assertFalse(PackageConstant.versionCheck(null));
	}

	@Test
	void aDependencyTakesTheMajorAndMinorVersion() {
		VersionParser parser = new VersionParser("3.0.18");
		assertEquals("3", parser.getMajor());
		assertEquals("0", parser.getMinor());

		// The suffix after the third part does not affect the major or minor part.
		parser = new VersionParser("1.2.0-Beta3");
		assertEquals("1", parser.getMajor());
		assertEquals("2", parser.getMinor());

		// With only one part, the minor part is null.
		parser = new VersionParser("2");
		assertEquals("2", parser.getMajor());
		assertNull(parser.getMinor());

		// 默认的框架依赖取插件所对应的服务端版本
		parser = new VersionParser(JDTPluginInfo.getServerVersion());
		// The server version the plug-in reports must parse to major 3 and minor 0.
		assertEquals("3", parser.getMajor());
		assertEquals("0", parser.getMinor());
	}
}
