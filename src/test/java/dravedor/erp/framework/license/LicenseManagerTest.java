/*
 * Points the environment at an emptied target/license-test root and reloads licenses before each
 * test, so a test starts with no License.xml. Two tests then write a signed file and reload again
 * before calling validate on the framework license. Only the exception message tells the outcomes
 * apart.
 */
package dravedor.erp.framework.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * License检查：没有License文件、签名无效的License文件、已过期的License文件，LicenseManager.getLicense("framework").validate()
 * 都拒绝。测试的License文件用测试自己生成的、代码不信任的DSA密钥签名，因此没有一个能通过；代码在签名验证通过后才比较到期日，
 * 所以已过期的文件也以“License无效”被拒绝。
 */
class LicenseManagerTest {

	/**
	 * Deleted before each test, so a license file written by another test is never read.
	 */
	private File dravedorDir = new File("target/license-test");

	private File licenseFile = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config/License.xml");

	@BeforeEach
	void registerEnvironment() throws Exception {
		FileUtils.deleteDirectory(dravedorDir);
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		// Reloads after the directory is cleared, so the license state matches the emptied
		// directory.
		new LicenseReloadTask().run();
	}

	@Test
	void noLicenseFileIsRefused() {
		assertRefused("无法找到License文件，请检查License文件！");
	}

	@Test
	void licenseWithUntrustedSignatureIsRefused() throws Exception {
		writeLicense("2999-12-31");
		assertRefused("License无效，请更新License文件！");
	}

	@Test
	void expiredLicenseIsRefused() throws Exception {
		writeLicense("2000-01-01");
		assertRefused("License无效，请更新License文件！");
	}

	private void assertRefused(String message) {
		// Both the exception type and its exact message are checked.
		ERPException e = assertThrows(ERPException.class, () -> LicenseManager.getLicense("framework").validate());
		assertEquals(message, e.getMessage());
	}

	/**
	 * 写入id为framework的License文件，签名文本为id加各条目的元素名、display和值，用临时生成的密钥签名。
	 */
	private void writeLicense(String expiringDate) throws Exception {
		String customer = "<LicensedCustomer display=\"客户\">Test</LicensedCustomer>";
		String type = "<LicenseType display=\"类型\">Runtime</LicenseType>";
		String date = "<ExpiringDate display=\"到期日\">" + expiringDate + "</ExpiringDate>";
		// The pieces are joined with no separators; for 2999-12-31 the text ends with
		// ExpiringDate到期日2999-12-31.
		String signed = "framework" + "LicensedCustomer客户Test" + "LicenseType类型Runtime" + "ExpiringDate到期日" + expiringDate;

		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		// A new 1024-bit key pair is generated on each call and dropped after signing.
		KeyPair throwawayKey = generator.generateKeyPair();
		Signature signature = Signature.getInstance("DSA");
		signature.initSign(throwawayKey.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.UTF_8));
		// The raw signature bytes are Base64-encoded into the signature element.
		String sign = Base64.getEncoder().encodeToString(signature.sign());

		FileUtils.writeStringToFile(licenseFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dravedorLicenses><license id=\"framework\">"
				+ customer + type + date + "<signature>" + sign + "</signature></license></dravedorLicenses>", StandardCharsets.UTF_8);
		// Reloaded after writing so that validate sees the new file.
		new LicenseReloadTask().run();
	}
}
