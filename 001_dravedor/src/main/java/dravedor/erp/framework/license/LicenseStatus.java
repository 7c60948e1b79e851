/*
 * Outcomes of license checking; every value except OK makes DenyOfRequestAction throw.
 */
package dravedor.erp.framework.license;

public enum LicenseStatus {
	OK,
	LicenseNotFound,
	InvalidLicense,
	LicenseExpired
	
}
