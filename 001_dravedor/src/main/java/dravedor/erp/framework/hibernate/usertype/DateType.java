/*
 * Replaces SQL NULL dates with the sentinel from SysDateHelper.dateNull() on read, and writes that
 * sentinel back as SQL NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DateType extends org.hibernate.type.DateType {
	@Override
	public Object get(ResultSet rs, String name) throws SQLException {
		Object obj = super.get(rs, name);
		if (obj == null) {
			return SysDateHelper.dateNull();
		}
		return obj;
	}

	@Override
	public void set(PreparedStatement st, Object value, int index) throws SQLException {
		// This compares by reference, so only the exact object returned by dateNull() becomes
		// NULL.
		if (value == SysDateHelper.dateNull()) {
			st.setNull(index, sqlType());
		} else {
			super.set(st, value, index);
		}
	}
}
