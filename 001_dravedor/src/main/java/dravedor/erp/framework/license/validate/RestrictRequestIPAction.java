/*
 * Accepts every license: validate does nothing, so no client address is checked.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;

/**
 * 验证客户端IP地址是否已经被允许。
 * 
 */
public class RestrictRequestIPAction implements LicenseValidationAction {

	@Override
	public void validate(DravedorLicense license) {
		//暂时不做验证。
	}

}
