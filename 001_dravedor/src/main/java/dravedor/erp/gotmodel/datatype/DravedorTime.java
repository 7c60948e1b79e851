/*
 * Wraps a java.sql.Time and passes every assigned value through SysTimeHelper. Null becomes its
 * null-time value, and other times are rebuilt from their millisecond count.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

public class DravedorTime {

	private java.sql.Time value;

	/**
	 * Leaves value null, because only setValue substitutes the helper's null-time value.
	 */
	public DravedorTime() {
	}

	public DravedorTime(java.sql.Time value) {
		setValue(value);
	}

	public java.sql.Time getValue() {
		return value;
	}

	public void setValue(java.sql.Time value) {
		/** 赋空值时纠正为空时间值 **/
		if (value == null)
			this.value = SysTimeHelper.timeNull();
		else
			this.value = SysTimeHelper.simpleTime(value.getTime());
	}
}
