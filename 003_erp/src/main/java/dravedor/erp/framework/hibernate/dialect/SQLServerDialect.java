/*
 * Extends Hibernate's SQL Server dialect so that JDBC CHAR columns map to Hibernate's string type
 * and outer joins use ANSI JOIN syntax.
 */
package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.sql.ANSIJoinFragment;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.sql.JoinFragment;

public class SQLServerDialect extends org.hibernate.dialect.SQLServerDialect {

	public SQLServerDialect() {
		super();
		this.registerHibernateType(Types.CHAR, Hibernate.STRING.getName());
	}

	public JoinFragment createOuterJoinFragment() {
		return new ANSIJoinFragment();
	}
}
