/*
 * Maps a String property to a CLOB column, reading through java.sql.Clob and writing through a
 * character stream. Null becomes the empty string in both directions, so this type never writes
 * SQL NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import java.io.StringReader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;

public class ClobStringType extends AbstractUserType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.CLOB };
	}

	@Override
	public Class<?> returnedClass() {
		return String.class;
	}

	@Override
	@SuppressWarnings(value = { "rawtypes", "unchecked" }) // Suppress unchecked
													// conversion type safety
													// warning
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		Clob clob = rs.getClob(names[0]);

		if (clob == null)
			return "";

		// Clob positions are 1-based, so this copies the full text; the length is cast to int
		// first.
		return clob.getSubString(1, (int) clob.length());

	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {

		String content = (String) value;
		if (content == null)
			content = "";

		st.setClob(index, new StringReader(content), content.length());

	}

}
