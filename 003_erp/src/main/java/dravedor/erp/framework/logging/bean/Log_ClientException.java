/*
 * One client exception on top of the Log_Base fields: when it happened and its stack trace as a
 * single string.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端异常日志（Log.logClientException），对应日志数据库的表Log_ClientException。
 */
public class Log_ClientException extends Log_Base {

	private Date dateTime;

	private String stackInfo;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getStackInfo() {
		return stackInfo;
	}

	public void setStackInfo(String stackInfo) {
		this.stackInfo = stackInfo;
	}
}
