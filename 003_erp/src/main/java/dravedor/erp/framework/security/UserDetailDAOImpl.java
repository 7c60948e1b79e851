/*
 * Loads one user with two native SQL queries on the DravedorSession bound to the current thread:
 * first the SysUser row, then that user's SysUserGroup rows. currentDravedorSession supplies the
 * session, so a session must already be bound to the thread before any call.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * 从当前账套数据库的SysUser表读取用户，从SysUserGroup表读取其所属的用户组
 * （表结构见WEB-INF/config/dataArea.sql）。在当前线程的DravedorSession中执行。
 */
public class UserDetailDAOImpl implements UserDetailDAO {

	@Override
	public UserDetail loadUserById(String userId) {
		DravedorSession dravedorSession = currentDravedorSession();

		// Each addScalar fixes a column's position and Java type in the row array: UserId, then
		// UserName, then AutoLogout as a Boolean.
		List<?> users = dravedorSession.getSQLQuery("SELECT UserId, UserName, AutoLogout FROM SysUser WHERE UserId = ?")
				.addScalar("UserId", Hibernate.STRING).addScalar("UserName", Hibernate.STRING)
				.addScalar("AutoLogout", Hibernate.BOOLEAN).setString(0, userId).list();
		// A missing user gives null, not an exception, as the UserDetailDAO contract requires.
		if (users.isEmpty()) {
			return null;
		}
		// Only the first row is used if the id matches more than one.
		Object[] user = (Object[]) users.get(0);

		List<String> userGroups = new ArrayList<String>();
		// The groups are looked up with the id as read from the table, not with the argument.
		for (Object userGroupId : dravedorSession.getSQLQuery("SELECT UserGroupId FROM SysUserGroup WHERE UserId = ?")
				.addScalar("UserGroupId", Hibernate.STRING).setString(0, (String) user[0]).list()) {
			userGroups.add((String) userGroupId);
		}

		return new UserDetail((String) user[0], (String) user[1], (Boolean) user[2], userGroups);
	}

	/**
	 * Fails with a WARN ERPException when no DravedorSession is bound, so the queries never run on
	 * a null session.
	 */
	static DravedorSession currentDravedorSession() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		return dravedorSession;
	}
}
