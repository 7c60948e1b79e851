/*
 * Checks each ExpiringDate item of a valid license and logs a warning when fewer than 30 days
 * remain. Dates that cannot be parsed are logged, and the license is never rejected here.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseStatus;
import dravedor.erp.framework.license.LicenseValidationAction;
import dravedor.erp.framework.license.LicensingItem;
import dravedor.erp.framework.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * License临近到期时记录警告，提醒更新License文件；不拒绝请求。
 */
public class NotifyLicenseExpirationAction implements LicenseValidationAction {

	private static Logger log = Logger.getLogger(NotifyLicenseExpirationAction.class);

	//到期前开始提醒的天数。
	private static final long NOTIFY_DAYS = 30;

	@Override
	public void validate(DravedorLicense license) {
		// 已过期、无效或找不到的License由DenyOfRequestAction拒绝，这里只提醒有效的License。
		if (license.getLicenseStatus() != LicenseStatus.OK) {
			return;
		}
		for (LicensingItem item : license.getLicensingItems()) {
			if ("ExpiringDate".equals(item.getKey())) {
				try {
					// 与DravedorLicenseV1相同：到期日当天23:59:59之前有效。
					Calendar calendar = Calendar.getInstance();
					// A new SimpleDateFormat is created per call and parses in the default time
					// zone; it is lenient, so an out-of-range day rolls over instead of failing.
					calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(item.getValue()));
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					// Integer division drops the fraction: 10.9 days left gives 10. A date that
					// has already passed gives zero or a negative count, which still warns.
					long days = (calendar.getTimeInMillis() - System.currentTimeMillis()) / (24 * 3600 * 1000L);
					if (days < NOTIFY_DAYS) {
						log.warn(String.format("License %s将于%s到期（剩余%d天），请及时更新License文件！", license.getId(), item.getValue(), days));
					}
				} catch (ParseException e) {
					log.warn(String.format("License %s的到期日%s格式错误", license.getId(), item.getValue()), e);
				}
			}
		}
	}
}
