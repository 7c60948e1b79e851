/*
 * Gives a single shared placeholder for an empty date, and strips the time of day from date-time
 * values. Both results are java.sql.Date.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;

import java.sql.Date;
import java.util.Calendar;

/**
 * 日期 帮助类
 *
 * @see java.sql.Date
 */
public class SysDateHelper {

	/**
	 * 获得日期类型的默认值（空日期）；数据库中对应NULL，按引用比较
	 */
	public static Date dateNull(){
		return DateNull.INSTANCE;
	}

	/**
	 * 只保留日期部分（时、分、秒、毫秒清零）
	 *
	 * @param date 日期时间值
	 * @return 当天0点的java.sql.Date
	 */
	public static Date simpleDate(java.util.Date date){
		// Calendar.getInstance uses the JVM's default time zone, so the result is the start of the
		// day in that zone, not in UTC.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * 仅在默认情况下使用的  空日期类型
	 */
	private static final class DateNull extends Date{
		private static final long serialVersionUID = 1L;
		public static final DateNull INSTANCE = new DateNull();
		private static final long time=-1 * 28800001;
		//值是 -28800001，与SysDateTimeHelper.dateTimeNull()相同

		private DateNull(){
			super(time);
		}

		/**
		 * getTime reports the constant no matter what the superclass holds, and setTime throws, so
		 * the shared instance cannot be reset through setTime.
		 */
		public final long getTime(){
			return time;
		}

		public final void setTime(long time){
			throw new ERPException("DateNull不允许设置时间");
		}
	}
}
