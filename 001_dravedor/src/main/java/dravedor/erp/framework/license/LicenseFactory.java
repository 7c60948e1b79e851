/*
 * Chooses and builds the license object for an id. For the "gongqios" id, the raw license bytes
 * come from a different source depending on the server role, which is read from
 * DravedorEnvironment through ObjectContainer. On the DravedorOS role they come from a local file,
 * on the Domain role from Base64 text in DravedorOSConfigService, and on any other role there are
 * none. A file read error is logged and leaves the bytes null instead of throwing.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.os.core.DravedorOSConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * 用于创建License实例。 
 * 
 *
 */
final class LicenseFactory {
	private static Logger log=Logger.getLogger(LicenseFactory.class);
	/**
	 * An id of "gongqios", in any case, gets a DravedorOSLicense whose bytes depend on the server
	 * role. Any other id gets a DravedorLicenseV1 built from the file.
	 */
	public static DravedorLicense createLicense(String file, String id) {
		if("gongqios".equalsIgnoreCase(id)) {
			DravedorEnvironment environment=ObjectContainer.getInstance(DravedorEnvironment.class);
			if(environment.getRole()==DravedorEnvironment.Role.DravedorOS) {
				Path licensePath=Paths.get(file);
				byte[] licenseBytes=null;
				// A missing file gives null bytes and writes no log entry.
				if(Files.exists(licensePath)) {
					try {
						licenseBytes=Files.readAllBytes(licensePath);
					} catch (IOException e) {
						log.warn(String.format("读取许可文件内容错误：%s", file), e);
					}
				}
				return new DravedorOSLicense(licenseBytes, id);
			}else if(environment.getRole()==DravedorEnvironment.Role.Domain) {
				byte[] licenseBytes=null;
				String licenseStatus=ObjectContainer.getInstance(DravedorOSConfigService.class).getConfig("DravedorOS.License.Status");
				String licenseBytesBase64=ObjectContainer.getInstance(DravedorOSConfigService.class).getConfig("DravedorOS.License.Bytes");
				if(StringUtils.isNotBlank(licenseStatus)) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// LicenseStatus constant. A LicenseNotFound status ignores the stored bytes
					// even when they are present.
					if(LicenseStatus.valueOf(licenseStatus)!=LicenseStatus.LicenseNotFound) {
						if(StringUtils.isNotBlank(licenseBytesBase64)){
							licenseBytes = Base64.decodeBase64(licenseBytesBase64);
						}
					}
				}
				return new DravedorOSLicense(licenseBytes, id);
			}else {
				// Any other role supplies no bytes at all.
				return new DravedorOSLicense(null, id);
			}
		}else {
			log.debug(String.format("根据文件%s为%s生成License实例", file, id));
			return new DravedorLicenseV1(file, id);
		}
		
	}
}
