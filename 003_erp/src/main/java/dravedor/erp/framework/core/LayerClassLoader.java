/*
 * Class loader for one layer, holding that layer's application loaders in a map keyed by app name.
 * Class loading tries the layer itself first: classes already loaded, then the parent (or, with no
 * parent, the framework loader from ClassLoaderManager), then its own URLs. Only if all of these
 * fail does it try each app loader with parent delegation turned off. Resource lookup runs the
 * other way, with the app loaders first and the layer's own URLs last. Adding and removing app
 * loaders is synchronized on the instance, and the concurrent map lets class loading iterate the
 * loaders while they change.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 层类加载器。
 * <p>
 * 负责加载各层由开发人员开发的核心类，比如实体类、表类、视图类等。
 * <p>
 * 
 * 每一层在加载类时首先由框架层加载器受理（由层加载器实质执行加载任务），之后再由本层加载
 * 器（由层内各应用加载器实质执行加载任务）依次受理，加载器的加载任务是根据类名称进行的。
 */
public final class LayerClassLoader extends URLClassLoader
{

	/**
	 * 层名称
	 */
	private String layerName;

	/**
	 * 应用类加载器Map，K：应用名称，V：应用类加载器
	 */
	private Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<>();

	/**
	 * Class实例的方法Ref对象。用于支持jdk7以前的并发锁定机制。
	 */
	private static final Method GET_CLASSLOADING_LOCK_METHOD;
	

	/**
	 * This has the same reflective setup as in LayerAppClassLoader; any failure leaves the lock
	 * method null, and locking then uses the loader instance.
	 */
	static
	{
		// 将本类的加载设置为可并行，以提高加载效率
		Method getClassLoadingLockMethod = null;
		try
		{
			Method registerParallel = ClassLoader.class
					.getDeclaredMethod("registerAsParallelCapable");
			AccessController.doPrivileged(new PrivilegedAction<Void>()
			{
				public Void run()
				{
					registerParallel.setAccessible(true);

					return null;
				}
			});
			registerParallel.invoke(null);
			getClassLoadingLockMethod = ClassLoader.class
					.getDeclaredMethod("getClassLoadingLock", String.class);
		}
		catch (Exception e)
		{
		}
		GET_CLASSLOADING_LOCK_METHOD = getClassLoadingLockMethod;
	}

	/**
	 * 构造函数。
	 * 
	 * @param layerName
	 *            层名称
	 * @param parent
	 *            父类加载器
	 */
	LayerClassLoader(String layerName, ClassLoader parent)
	{
		// The loader starts with an empty URL list; repositories are added later through
		// addRepository.
		super(new URL[0], parent);

		this.layerName = layerName;
	}

	/**
	 * 增加类路径。
	 * 
	 * @param repository
	 *            类路径
	 */
	public void addRepository(String repository)
	{
		try
		{
			URL url = new URL(repository);
			super.addURL(url);
			return;
		}
		catch (MalformedURLException e)
		{
			IllegalArgumentException iae = new IllegalArgumentException(
					"Invalid repository: " + repository);
			iae.initCause(e);
			throw iae;
		}
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException
	{
		synchronized (getClassLoadingLockInternal(name))
		{
			try
			{
				return doLoadClass(name, resolve);
			}
			catch (ClassNotFoundException e)
			{
				// The first app loader that returns a class wins; ConcurrentHashMap gives no fixed
				// iteration order, so if two apps hold the same class name, which one is picked is
				// not fixed.
				for (LayerAppClassLoader appClassLoader : appClassLoaders
						.values())
				{
					try
					{
						// delegateParent false stops the app loader from calling back into this
						// layer's doLoadClass, which has just failed for this name.
						Class<?> clazz = appClassLoader.doLoadClass(name,
								resolve, false);
						if (clazz != null)
						{
							return clazz;
						}
					}
					// Ignore
					catch (ClassNotFoundException ex)
					{
					}
				}
			}
		}
		// This message, which includes the layer name, is thrown only after the layer and every
		// app loader have failed.
		throw new ClassNotFoundException(String.format("%s层类加载器无法加载%s类",
				layerName, name));
	}

	/**
	 * 类加载。
	 * <p>
	 * 包含有配置文件中预设的查找当前类的功能。
	 * 
	 * @param name
	 *            类名称
	 * @param resolve
	 *            是否处理
	 * @return 类信息
	 * @throws ClassNotFoundException
	 *             类不存在时
	 */
	Class<?> doLoadClass(String name, boolean resolve)
			throws ClassNotFoundException
	{
		// This uses ClassLoader.getClassLoadingLock directly; entering the same lock again from
		// loadClass is allowed because Java monitors are reentrant.
		synchronized (getClassLoadingLock(name))
		{
			Class<?> clazz = null;

			// 先尝试加载一次指定的类
			clazz = findLoadedClass(name);

			// 如果loadedClass为null，则依次尝试委托给上级加载器加载
			if (clazz == null)
			{
				try
				{
					ClassLoader parent = getParent();
					if (parent != null)
					{
						// The parent is asked without the resolve flag; resolution, if requested,
						// happens once below for whichever loader supplied the class.
						clazz = parent.loadClass(name);
					}
					else
					{
						// With a null parent, the framework class loader registered in
						// ClassLoaderManager acts as the delegate.
						ClassLoader frameworkClassLoader = ObjectContainer
								.getInstance(ClassLoaderManager.class)
								.getFrameworkClassLoader();
						clazz = frameworkClassLoader.loadClass(name);
					}
				}
				// Ignore
				catch (ClassNotFoundException e)
				{
				}
			}
			// 如果此时仍为null，则置为本类加载器（即自已）加载
			if (clazz == null)
			{
				try
				{
					clazz = findClass(name);
				}
				// Ignore
				catch (ClassNotFoundException e)
				{
				}
			}

			if (clazz != null)
			{
				if (resolve)
				{
					resolveClass(clazz);
				}
			}
			else
			{
				throw new ClassNotFoundException(name);
			}

			return clazz;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		// Any exception other than ClassNotFoundException is wrapped as one, so callers that
		// swallow ClassNotFoundException keep searching instead of failing.
		try
		{
			return super.findClass(name);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw cnfe;
		}
		catch (Exception e)
		{
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	public URL findResource(String name)
	{
		// The first app loader that returns a URL wins; the layer's own URLs are searched only
		// when no app loader has the resource.
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values())
		{
			URL url = appClassLoader.findResource(name);
			if (url != null)
			{
				return url;
			}
		}
		return super.findResource(name);
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException
	{
		// Every match is collected, with app loader results first and the layer's own results
		// last; duplicate URLs are kept.
		List<URL> resourceUrlList = new ArrayList<>();
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values())
		{
			Enumeration<URL> resources = appClassLoader.findResources(name);
			while (resources.hasMoreElements())
			{
				URL url = resources.nextElement();
				resourceUrlList.add(url);
			}
		}

		Enumeration<URL> resources = super.findResources(name);
		while (resources.hasMoreElements())
		{
			URL url = resources.nextElement();
			resourceUrlList.add(url);
		}
		return Collections.enumeration(resourceUrlList);
	}

	/**
	 * 增加应用类加载器。
	 * <p>
	 * 需要增加同步锁，以防止应用类加载器在借助层类加载器尝试加载层内类时，其他应用
	 * 类加载器操作本应用类加载列表以及本应用实例。
	 * 
	 * @param appClassLoader
	 *            待增加的应用类加载器
	 */
	public synchronized void addAppClassLoader(LayerAppClassLoader appClassLoader)
	{
		// Each app name may be registered only once; a second loader with the same name is
		// rejected with an ERPException rather than replacing the first.
		if (appClassLoaders.containsKey(appClassLoader.getAppName()))
		{
			throw new ERPException(String.format(
					"层【%s】应用【%s】类加载器已存在，不允许重复创建", layerName,
					appClassLoader.getAppName()));
		}
		appClassLoaders.put(appClassLoader.getAppName(), appClassLoader);
	}

	public String getLayerName()
	{
		return layerName;
	}

	/**
	 * Returns null when no loader is registered under appId.
	 */
	public LayerAppClassLoader getAppClassLoader(String appId)
	{
		return appClassLoaders.get(appId);
	}

	/**
	 * 移除应用类加载器。
	 * <p>
	 * 需要增加同步锁，以防止应用类加载器在借助层类加载器尝试加载层内类时，其他应用
	 * 类加载器操作本应用类加载列表以及本应用实例。
	 * 
	 * @param appId
	 *            要移除的应用名称
	 * @return 移除后的应用类加载器，null若未移除掉任何应用类加载器
	 */
	public synchronized LayerAppClassLoader removeAppClassLoader(String appId)
	{
		// Returns the removed loader, or null when appId was not registered.
		if (appClassLoaders.containsKey(appId))
		{
			return appClassLoaders.remove(appId);
		}
		return null;
	}

	/**
	 * 获取类加载实例内部使用的“类加载锁”，以便支持该类加载器的并行使用。
	 * 
	 * @param className
	 *            类名称
	 * @return 针对给定类名称的“类加载锁”
	 */
	private Object getClassLoadingLockInternal(final String className)
	{
		if (GET_CLASSLOADING_LOCK_METHOD != null)
		{
			try
			{
				return GET_CLASSLOADING_LOCK_METHOD.invoke(this, className);
			}
			catch (Exception e)
			{
			}
		}

		// 如果jdk不支持这种机制，则在本类加载实例上加锁
		return this;
	}

	@Override
	public String toString()
	{
		// The map's string form includes each app loader's own toString.
		return "LayerClassLoader [layerName=" + layerName
				+ ", appClassLoaders=" + appClassLoaders
				+ "]" + "@" + Integer.toHexString(hashCode());
	}
}
