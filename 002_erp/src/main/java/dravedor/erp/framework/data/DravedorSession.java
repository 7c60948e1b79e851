/*
 * Wraps one lazily opened Hibernate Session and StatelessSession per ERP session, and runs a
 * counted, nestable transaction on the stateless one. The static ttsbegin, ttscommit and
 * ttsrollback fetch the factory's current session and delegate to the synchronized instance
 * methods, which share tts and ttsLevel. Only the outermost begin opens a real transaction, and
 * only the matching last commit commits it. Raw Hibernate objects and the JDBC Connection are
 * handed out only to callers that pass hibernateSessionKey; getSQLQuery passes that key itself, so
 * business code gets queries without the session.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;

import java.sql.Connection;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

public abstract class DravedorSession
{
	private String id;
	private String userSessionId;
	/** 这个值是写死的，用于获取SQLQuery等对象 */
	static final String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	/**
	 * Package-visible so the session factory can close it directly; null until first requested.
	 */
	org.hibernate.Session hibernateSession;
	org.hibernate.StatelessSession hibernateStatelessSession;

	public String getUserSessionId()
	{
		return userSessionId;
	}

	void setUserSessionId(String userSessionId)
	{
		this.userSessionId = userSessionId;
	}

	/**
	 * Set only by the outermost begin; it is non-null exactly while ttsLevel is above 0, and every
	 * transaction method rejects any other combination.
	 */
	private org.hibernate.Transaction tts = null;
	private int ttsLevel = 0;

	protected DravedorSession()
	{
	}
	
	String getId()
	{
		return id;
	}

	void setId(String id)
	{
		this.id = id;
	}

	/**
	 * 用于业务写的SQLQuery
	 * 
	 * @param sql
	 * @return
	 */
	public SQLQuery getSQLQuery(String sql)
	{
		// Runs on the stateless session, so these queries share the transaction that ttsbegin
		// opens there.
		return getStatelessSession(hibernateSessionKey).createSQLQuery(sql);
	}

	/**
	 * 禁止业务代码直接访问Hibernate的Session
	 * 
	 * @param sessionKey
	 * @return
	 */
	public org.hibernate.Session getSession(String sessionKey)
	{
		if (hibernateSessionKey.equals(sessionKey))
		{
			return getHibernateSession();
		}
		throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的Session！");
	}

	/**
	 * 禁止业务代码直接访问Hibernate的StatelessSession
	 * 
	 * @param sessionKey
	 * @return
	 */
	public org.hibernate.StatelessSession getStatelessSession(String sessionKey)
	{
		if (hibernateSessionKey.equals(sessionKey))
		{
			return getHibernateStatelessSession();
		}
		throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的StatelessSession！");
	}

	protected synchronized org.hibernate.Session getHibernateSession()
	{
		// Opened on first use from the current data area's factory, so that first call needs a
		// current data area; later calls reuse the same instance.
		if (hibernateSession == null)
		{
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openSession();
		}
		return hibernateSession;
	}

	protected synchronized org.hibernate.StatelessSession getHibernateStatelessSession()
	{
		if (hibernateStatelessSession == null)
		{
			hibernateStatelessSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();
		}
		return hibernateStatelessSession;
	}

	protected synchronized int getTTSLevel()
	{
		return ttsLevel;
	}

	protected Transaction getTransaction()
	{
		return tts;
	}

	/**
	 * 开启事务
	 * 
	 * @return
	 */
	protected synchronized Transaction beginTransaction()
	{
		// Outermost call. Example: begin, begin gives ttsLevel 2 with one Hibernate transaction;
		// the first commit only lowers it to 1, and the second commits.
		if (ttsLevel == 0 && tts == null)
		{
			try
			{
				tts = getHibernateStatelessSession().beginTransaction();
				// Incremented only after beginTransaction succeeds, so a failed start leaves the
				// level at 0.
				ttsLevel++;
			}
			catch (Exception e)
			{
				throw new ERPException("开启事务失败", e);
			}
		}
		else if (ttsLevel > 0 && tts != null)
		{
			// 不是第一次调用此方法，则只需要返回事务对象tts即可
			ttsLevel++;
		}
		else
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", ttsLevel,
					tts == null ? "tts=null" : "tts!=null"));
		}
		return tts;
	}
	
	/**
	 * 提交事务
	 * 
	 * @return
	 */
	protected synchronized Transaction commitTransaction()
	{
		// Stays null for inner commits, so a non-null return means a real commit happened.
		Transaction t=null;
		if (ttsLevel == 1 && tts != null)
		{
			t=tts;
			try
			{
				tts.commit();
			}
			finally
			{
				ttsLevel--;
				tts = null;
			}
		}
		else if (ttsLevel > 1 && tts != null)
		{
			// 不是最后一次调用此方法，不需要提交事务
			ttsLevel--;
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", ttsLevel, tts == null ? "tts=null" : "tts!=null"));
		}
		return t;
	}

	synchronized void close()
	{
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}
	
	protected synchronized void rollbackTransaction()
	{
		// Undoes the whole nesting at once, whatever the depth; outer ttscommit calls after this
		// fail with the mismatch warning.
		if (existsTransaction())
		{
			tts.rollback();
			ttsLevel = 0;
			tts = null;
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", ttsLevel, tts == null ? "tts=null"
					: "tts!=null"));
		}
	}
	
	public synchronized boolean existsTransaction()
	{
		if (ttsLevel > 0 && tts != null)
		{
			return true;
		}
		return false;
	}
	
	public static Transaction ttsbegin()
	{
		// With no current session this throws instead of letting the work run outside a
		// transaction.
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (gs != null)
		{
			return gs.beginTransaction();
		}
		throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
	}
	
	public static Transaction ttscommit()
	{
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (gs != null)
		{
			return gs.commitTransaction();
		}
		throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
	}
	
	public static void ttsrollback() throws TransactionRollbackNotifyException
	{
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (gs != null)
		{
			gs.rollbackTransaction();
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		// Reached only after a successful rollback; it always throws, so the caller's remaining
		// code is skipped.
		throw new ERPException("已成功调用ttsrollback()方法终止事务。");
	}
	
	/**
	 * 禁止二次开发代码使用此方法获取Connection对象
	 * 
	 * @param sessionKey
	 * @return
	 */
	public Connection getConnection(String sessionKey)
	{
		if (!hibernateSessionKey.equals(sessionKey))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的sessionKey：%s", sessionKey));
		}
		StatelessSession session = getHibernateStatelessSession();

		// The connection is reached through SessionImplementor's JDBC context; a StatelessSession
		// that does not implement it cannot supply one.
		if (session instanceof SessionImplementor)
		{
			SessionImplementor sessionImplementor = (SessionImplementor) session;
			return sessionImplementor.getJDBCContext().connection();
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "不是预定的org.hibernate.impl.StatelessSessionImpl，无法获取到Connection");
		}
	}
}
