/*
 * Replaces SQL NULL timestamps with the sentinel from SysDateTimeHelper.dateTimeNull() on read,
 * and writes that sentinel back as SQL NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysDateTimeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TimestampType extends org.hibernate.type.TimestampType {
	@Override
	public Object get(ResultSet rs, String name) throws SQLException {
		Object obj = super.get(rs, name);
		if (obj == null) {
			return SysDateTimeHelper.dateTimeNull();
		}
		return obj;
	}

	@Override
	public void set(PreparedStatement st, Object value, int index) throws SQLException {
		// This compares by reference, so only the exact object returned by dateTimeNull() becomes
		// NULL; an equal but distinct value is stored normally.
		if (value == SysDateTimeHelper.dateTimeNull()) {
			st.setNull(index, sqlType());
		} else {
			super.set(st, value, index);
		}
	}
}
