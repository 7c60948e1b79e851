/*
 * Rejects work once the server has been up too long, measured from the start time that ServerStat
 * records.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;

import java.util.Date;

public class ServiceTimeLimitationAction implements LicenseValidationAction{
	@Override
	public void validate(DravedorLicense license) {
		Date serverStartedTime=ServerStat.getStat().getServerStartedTime();
		Date now=new Date(System.currentTimeMillis());
		//规定的可以保持连续运行最大小时数。
		long hours=2*24*3600*1000l;
		// Exactly 48 hours of uptime still passes; only a strictly larger gap throws.
		if(now.getTime()-serverStartedTime.getTime()>hours){
			throw new ERPException(ERPExceptionType.WARN,"服务器已连续运行超过48小时，当前类型的License不允许服务器持续运行超过指定时间。");
		}
	}
}
