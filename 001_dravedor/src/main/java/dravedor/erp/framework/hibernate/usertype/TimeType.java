/*
 * Replaces SQL NULL times with the sentinel from SysTimeHelper.timeNull() on read, and writes that
 * sentinel back as SQL NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TimeType extends org.hibernate.type.TimeType {
	@Override
	public Object get(ResultSet rs, String name) throws SQLException {
		Object obj = super.get(rs, name);
		if (obj == null) {
			return SysTimeHelper.timeNull();
		}
		return obj;
	}

	@Override
	public void set(PreparedStatement st, Object value, int index) throws SQLException {
		// This compares by reference, so only the exact object returned by timeNull() becomes
		// NULL.
		if (value == SysTimeHelper.timeNull()) {
			st.setNull(index, sqlType());
		} else {
			super.set(st, value, index);
		}
	}
}
