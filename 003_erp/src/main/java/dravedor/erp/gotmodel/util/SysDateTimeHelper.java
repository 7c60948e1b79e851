package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.sql.Timestamp;

/**
 * 时间日期 帮助类
 *
 * @see java.sql.Date
 * @see java.sql.Time
 * @see java.sql.Timestamp
 */
public class SysDateTimeHelper {

	/**
	 * 获取 现在的 时间
	 * 
	 * @return Timestamp类型的 现在的时间
	 */
	public static Timestamp dateTimeNow(){
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * 获得数据时间类型的默认值
	 */
	public static Timestamp dateTimeNull(){
		// Every call returns the same shared instance.
		return DatetTimeNull.INSTANCE;
	}
	
	/**
	 * 转换成时间类型
	 * 
	 * @param value xsd:DateTime类型的时间值
	 * @return 返回Timestamp类型的值
	 */
	public static Timestamp valueOf(String value){
		return DataTypeHelper.castDateTime(value);
	}
	
	/**
	 * 仅在默认情况下使用的  空日期类型
	 */
	private static final class DatetTimeNull extends Timestamp{
		public static final DatetTimeNull INSTANCE = new DatetTimeNull();
		private static final long time=-1 * 28800001;  
		//值是 -28800001
		
		private DatetTimeNull(){
			super(1970, 1, 1, 0, 0, 0, 0);
			// Calls super because the overriding setTime below throws; this replaces the date
			// given to the constructor.
			super.setTime(time);//立即强制修改为默认的值
		}
		
		public final long getTime(){
			return time;
		}
		
		/**
		 * Throwing keeps the shared INSTANCE from being changed through setTime.
		 */
		public final void setTime(long time){
			throw new ERPException("DateTimeNull不允许设置时间");
		}
	}
}
