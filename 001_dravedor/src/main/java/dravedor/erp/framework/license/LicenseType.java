/*
 * Two license kinds, Runtime and Dev, with no extra data or behaviour.
 */
package dravedor.erp.framework.license;

public enum LicenseType {
	Runtime,
	Dev;
	
}
