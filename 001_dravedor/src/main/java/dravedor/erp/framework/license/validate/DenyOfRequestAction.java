/*
 * Rejects the request by throwing a WARN-level ERPException whose message names the failed license
 * state.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;

public class DenyOfRequestAction implements LicenseValidationAction{

	@Override
	public void validate(DravedorLicense license) {
		// OK matches no case, so a valid license passes silently; each of the other statuses
		// throws its own message.
		switch(license.getLicenseStatus()){
		case LicenseExpired:
			throw new ERPException(ERPExceptionType.WARN,"License已经到期，请更新License文件！");
		case InvalidLicense:
			throw new ERPException(ERPExceptionType.WARN,"License无效，请更新License文件！");
		case LicenseNotFound:
			throw new ERPException(ERPExceptionType.WARN,"无法找到License文件，请检查License文件！");
		}
	}
}
