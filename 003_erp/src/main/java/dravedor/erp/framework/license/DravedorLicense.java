/*
 * A read-only view of one license entry: its id, type, items, status, customer, project, signature
 * and XML, plus validate().
 */
package dravedor.erp.framework.license;

import java.util.List;

import org.dom4j.Document;

public interface DravedorLicense {
	
	String getId();
	
	LicenseType getLicenseType();
	
	List<LicensingItem> getLicensingItems();

	public LicenseStatus getLicenseStatus();
	
	void validate();
	
	String getCustomer();
	
	String getProject();
	
	String getSignature();
	
	Document getDoc();
}
