/*
 * Supplies the immutable-value half of Hibernate's UserType: equality and hashing by value, with
 * byte arrays compared by content, and copy, cache and merge steps that return the same object.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.usertype.UserType;

/**
 * 不可变值的UserType基类：子类只需给出sqlTypes、returnedClass、nullSafeGet和nullSafeSet。
 */
public abstract class AbstractUserType implements UserType {

	/**
	 * 当前账套会话工厂所用的数据库方言。
	 */
	protected Dialect getDialect() {
		// Looked up on every call from the current data area's session factory, so the result
		// follows whichever data area is current.
		return DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getDialect();
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y) {
			return true;
		}
		if (x == null || y == null) {
			return false;
		}
		// Arrays use identity for equals, so byte[] values are compared element by element; two
		// separate arrays holding {1, 2} count as equal.
		if (x instanceof byte[] && y instanceof byte[]) {
			return Arrays.equals((byte[]) x, (byte[]) y);
		}
		return x.equals(y);
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		// Kept consistent with equals: byte arrays with equal content get equal hashes.
		if (x instanceof byte[]) {
			return Arrays.hashCode((byte[]) x);
		}
		return x.hashCode();
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		// Returning the same object relies on isMutable being false and values not being changed
		// in place.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		// The value itself serves as the cached form, so it must be Serializable or the cast
		// fails.
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		// Merging copies nothing; the detached value is used as is.
		return original;
	}
}
