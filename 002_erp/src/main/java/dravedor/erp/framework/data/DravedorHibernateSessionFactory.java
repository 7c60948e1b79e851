/*
 * Per-data-area wrapper over Hibernate. It opens normal and stateless sessions, exposes the SQL
 * dialect, and lets the set of mapped tables change while the application runs.
 */
package dravedor.erp.framework.data;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.dialect.Dialect;

/**
 * 一个账套的Hibernate会话工厂，映射GOT模型中的各表。
 */
public interface DravedorHibernateSessionFactory {

	Session openSession();

	StatelessSession openStatelessSession();

	/**
	 * 加入（或重新生成）这些表的映射，并重建会话工厂。
	 */
	void new_refreshDynamicXML(List<String> tableNames);

	/**
	 * 去掉这些表的映射，并重建会话工厂。
	 */
	void new_refreshDynamicRemoveXML(List<String> tableNames);

	Dialect getDialect();

	void close();
}
