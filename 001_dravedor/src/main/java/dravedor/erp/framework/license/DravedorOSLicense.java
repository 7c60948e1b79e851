/*
 * A license for content this server cannot read. It holds only an id and a status derived from
 * whether bytes were given, and its descriptive getters return null or an empty item list.
 * validate runs the expiry notice first and the denial action second.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.license.validate.DenyOfRequestAction;
import dravedor.erp.framework.license.validate.NotifyLicenseExpirationAction;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

/**
 * DravedorOS的License。其内容由DravedorOS签发和验证，本服务器不能验证：没有内容时视为找不到License，
 * 有内容时视为无效License，两者都由DenyOfRequestAction拒绝。
 */
class DravedorOSLicense implements DravedorLicense {

	private String id;
	private LicenseStatus licenseStatus;
	private List<LicensingItem> licensingItems;
	private List<LicenseValidationAction> validationActions;

	DravedorOSLicense(byte[] bytes, String id) {
		this.id = id;
		this.licensingItems = new ArrayList<LicensingItem>();
		// Null bytes mean LicenseNotFound; any array, even an empty one, means InvalidLicense.
		this.licenseStatus = bytes == null ? LicenseStatus.LicenseNotFound : LicenseStatus.InvalidLicense;
		validationActions = new ArrayList<LicenseValidationAction>();
		// The status here is never OK, so the expiry notice returns at once and
		// DenyOfRequestAction makes the decision.
		validationActions.add(new NotifyLicenseExpirationAction());
		validationActions.add(new DenyOfRequestAction());
	}

	public String getId() {
		return id;
	}

	/**
	 * 内容未能读取，没有License类型。
	 */
	public LicenseType getLicenseType() {
		return null;
	}

	public List<LicensingItem> getLicensingItems() {
		return licensingItems;
	}

	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	public void validate() {
		for (LicenseValidationAction action : validationActions) {
			action.validate(this);
		}
	}

	public String getCustomer() {
		return null;
	}

	public String getProject() {
		return null;
	}

	public String getSignature() {
		return null;
	}

	public Document getDoc() {
		return null;
	}
}
