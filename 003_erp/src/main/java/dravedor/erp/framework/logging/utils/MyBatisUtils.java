/*
 * Builds one lazily created MyBatis SqlSessionFactory for the logging database and runs queries
 * through it. The static block first fixes the list of mapper XML resources, one per log bean. The
 * private constructor reads config/Config.xml under the framework base directory and puts its four
 * logging database properties into a c3p0 pool. It then registers a type handler that fills in
 * nulls, parses every mapper into one Configuration and builds the factory. Callers reach it
 * through getInstance, and selectOne wraps a single autocommit query around a session that it
 * closes itself.
 */
package dravedor.erp.framework.logging.utils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class MyBatisUtils
{
	/**
	 * Must be volatile for the double-checked locking in getInstance, so that a thread reading a
	 * non-null reference also sees the fully built factory.
	 */
	private volatile static MyBatisUtils instance = null;
	
	/**
	 * Filled once by the static block before any instance exists; loadMappers parses the resources
	 * in this insertion order.
	 */
	private static List<String> mapperResources = new ArrayList<String>();

	static
	{
		String packageName = MyBatisUtils.class.getPackage().getName();
		// Drops the last package segment and points at the sibling bean folder. For example,
		// dravedor.erp.framework.logging.utils becomes dravedor/erp/framework/logging/bean/, which
		// gives dravedor/erp/framework/logging/bean/Log_Web-mapping.xml.
		String basePath = packageName.substring(0, packageName.lastIndexOf(".")).replace('.', '/') + "/bean/";
		String suffix = "-mapping.xml";

		// Each log bean needs its own entry here, or its mapped statements are never registered;
		// every named resource must exist on the classpath, or construction fails.
		mapperResources.add(basePath + Log_ServerStart.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ClientBehavior.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ClientException.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ClientNetworkError.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ClientNetworkRequest.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ClientOverTimeFrame.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_DravedorForm.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_ServiceDispatcher.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_UserLogin.class.getSimpleName() + suffix);
		mapperResources.add(basePath + Log_Web.class.getSimpleName() + suffix);
	}
	
	/**
	 * Assigned only as the last step of a successful constructor, so a live instance always has a
	 * factory.
	 */
	private SqlSessionFactory sqlSessionFactory = null;

	/**
	 * Any failure is wrapped in the RuntimeException below, so instance stays null and the next
	 * getInstance call tries again. Failures include an unreadable file, bad XML, a missing
	 * element, a missing property node (whose null result fails at getTextTrim) or a missing
	 * mapper.
	 */
	private MyBatisUtils()
	{
		try
		{
			File configFile = new File(FrameworkEnvironment.getBaseDir(), "config/Config.xml");
			Document document = DocumentHelper.parseText(FileUtils.readFileToString(configFile, "utf-8"));
			Element loggingConfiguration = document.getRootElement().element("logging-configuration");
			if (loggingConfiguration == null)
			{
				throw new Exception("未配置logging信息！");
			}
			
			ComboPooledDataSource dataSource = new ComboPooledDataSource();
			Element jdbc_url = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.jdbc_url']");
			dataSource.setJdbcUrl(jdbc_url.getTextTrim());
			Element driver_class = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.driver_class']");
			dataSource.setDriverClass(driver_class.getTextTrim());
			Element userElement = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.user']");
			dataSource.setUser(userElement.getTextTrim());
			Element passwordElement = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.password']");
			dataSource.setPassword(passwordElement.getTextTrim());
			// The pool opens with 3 connections, keeps at least 3 and grows to at most 10.
			dataSource.setInitialPoolSize(3);
			dataSource.setMinPoolSize(3);
			dataSource.setMaxPoolSize(10);

			TransactionFactory transactionFactory = new JdbcTransactionFactory();
			Environment environment = new Environment("environment", transactionFactory, dataSource);
			// Type handlers and mappers are added to this Configuration before build, because the
			// factory is built from its state at that moment.
			Configuration configuration = new Configuration(environment);
			// 注册类型转换
			registerTypeHandler(configuration);
			// 加载Mapper
			loadMappers(configuration);
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
		}
		catch (Exception e)
		{
			throw new RuntimeException("数据库连接池初始化失败", e);
		}
	}
	
	/**
	 * Registers an UnknownTypeHandler subclass that puts a placeholder value in place of a null
	 * parameter and then lets the base handler bind it.
	 */
	private void registerTypeHandler(Configuration configuration)
	{
		final TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
		registry.register(new UnknownTypeHandler(registry)
		{
			@Override
			public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
					throws SQLException
			{
				// For example, a null bound as VARCHAR or NVARCHAR becomes "", a null DATE becomes
				// SysDateHelper.dateNull() and a null TIME becomes SysTimeHelper.timeNull().
				// Non-null values, and nulls of any other JDBC type, pass through unchanged.
				if(jdbcType == JdbcType.VARCHAR || jdbcType == JdbcType.NVARCHAR)
				{
					if(parameter == null)
					{
						parameter = "";
					}
				}
				else if(jdbcType == JdbcType.DATE&&parameter==null){
					parameter=SysDateHelper.dateNull();
				}
				else if(jdbcType == JdbcType.TIME&&parameter==null){
					parameter=SysTimeHelper.timeNull();
				}
				super.setParameter(ps, i, parameter, jdbcType);
			}
		});
	}
	
	/**
	 * Every mapper is parsed into the same configuration and shares its SQL fragments, so one
	 * mapper may refer to fragments of another. Try-with-resources closes each stream even when
	 * parsing fails.
	 */
	private void loadMappers(Configuration configuration) throws IOException
	{
		for (String mapperResouce : mapperResources)
		{
			try(InputStream inputStream = Resources.getResourceAsStream(mapperResouce))
			{
				XMLMapperBuilder mapperParser = new XMLMapperBuilder(inputStream, configuration, mapperResouce,
						configuration.getSqlFragments());
				mapperParser.parse();
			}
		}
	}

	/**
	 * The outer check skips the lock once the instance exists; the inner check stops two threads
	 * that both passed the outer check from building two pools.
	 */
	public static MyBatisUtils getInstance()
	{
		if (instance == null)
		{
			synchronized (MyBatisUtils.class)
			{
				if (instance == null)
				{
					instance = new MyBatisUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * The caller owns the returned session and must close it.
	 */
	public SqlSession openSession(boolean autoCommit)
	{
		return sqlSessionFactory.openSession(autoCommit);
	}

	/**
	 * Opens an autocommit session for this one call and closes it in finally, even when the query
	 * throws. When params is null, the overload without a parameter is used. MyBatis returns null
	 * when no row matches and throws when more than one row does.
	 */
	public static Object selectOne(String statement, Object params)
	{
		SqlSession session = null;
		try
		{
			session = MyBatisUtils.getInstance().openSession(true);
			if(params!=null){
				return session.<Object>selectOne(statement, params);
			}else{
				return session.<Object>selectOne(statement);
			}
		}
		finally
		{
			if (session != null)
			{
				session.close();
				session = null;
			}
		}
	}
}
