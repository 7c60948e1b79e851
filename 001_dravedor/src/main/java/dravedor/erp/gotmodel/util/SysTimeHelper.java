/*
 * Gives a single shared placeholder for an empty time, and moves millisecond or date-time values
 * onto the epoch date as a time of day. Both results are java.sql.Time.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;

import java.sql.Time;
import java.util.Calendar;

/**
 * 时间 帮助类
 *
 * @see java.sql.Time
 */
public class SysTimeHelper {

	/**
	 * 获得时间类型的默认值（空时间）；数据库中对应NULL，按引用比较
	 */
	public static Time timeNull(){
		return TimeNull.INSTANCE;
	}

	/**
	 * 只保留时间部分：日期为1970-01-01，毫秒清零
	 *
	 * @param time 毫秒数
	 */
	public static Time simpleTime(long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The three-argument set changes only year, month and day, so hour, minute and second stay
		// in the default time zone; e.g. 14:30:15.789 on any day becomes 14:30:15.000 on the epoch
		// date.
		calendar.set(1970, Calendar.JANUARY, 1);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Time(calendar.getTimeInMillis());
	}

	/**
	 * 取日期时间值中的时间部分
	 *
	 * @see #simpleTime(long)
	 */
	public static Time simpleTime(java.util.Date date){
		// Delegates to the millisecond form; a null date throws NullPointerException at getTime.
		return simpleTime(date.getTime());
	}

	/**
	 * 仅在默认情况下使用的  空时间类型
	 */
	private static final class TimeNull extends Time{
		private static final long serialVersionUID = 1L;
		public static final TimeNull INSTANCE = new TimeNull();
		private static final long time=-1 * 28800001;
		//值是 -28800001，与SysDateTimeHelper.dateTimeNull()相同

		private TimeNull(){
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
			throw new ERPException("TimeNull不允许设置时间");
		}
	}
}
