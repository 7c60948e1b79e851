/*
 * Maps a byte-array property to a BLOB column and picks the JDBC access by dialect. With
 * PostgreSQLDialect, bytes are read and written directly; otherwise they go through java.sql.Blob
 * objects and input streams. Null is turned into an empty array on the Blob read path and on every
 * write.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.framework.hibernate.dialect.PostgreSQLDialect;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;

public class BlobByteArrayType extends AbstractUserType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.BLOB };
	}

	@Override
	public Class<?> returnedClass() {
		return byte[].class;
	}

	@Override
	@SuppressWarnings(value = { "rawtypes", "unchecked" }) // Suppress unchecked
													// conversion type safety
													// warning
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		Dialect dialect = getDialect();

		if (dialect instanceof PostgreSQLDialect) {
			return rs.getBytes(names[0]);
		} else {
			Blob blob = rs.getBlob(names[0]);
			if (blob == null)
				return new byte[0];
			// Blob positions start at 1, so this copies the whole content into one array; the
			// length is cast to int first.
			return blob.getBytes(1, (int) blob.length());
		}

	}

	@Override
	@SuppressWarnings(value = { "deprecation" }) // Suppress deprecation
													// warning
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {

		byte[] content = (byte[]) value;
		// A null property is stored as a zero-length value rather than as SQL NULL.
		if (content == null)
			content = new byte[0];

		Dialect dialect = getDialect();

		if (dialect instanceof PostgreSQLDialect) {
			st.setBytes(index, content);
		} else {
			st.setBlob(index, new ByteArrayInputStream(content), content.length);
		}

	}

}
