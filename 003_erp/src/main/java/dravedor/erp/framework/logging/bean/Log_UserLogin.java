/*
 * Adds only a timestamp to the shared Log_Base session fields for a login record.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 用户登录日志（尚无代码写入），对应日志数据库的表Log_UserLogin。
 */
public class Log_UserLogin extends Log_Base {

	private Date dateTime;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
}
