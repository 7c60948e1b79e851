/*
 * Class loader for one application, whose parent must be a LayerClassLoader. A request through
 * loadClass checks classes this loader has already loaded, then asks the layer loader's
 * doLoadClass, and only then searches this loader's own repository URLs. A static block tries, by
 * reflection, to register the class as parallel capable and to fetch
 * ClassLoader.getClassLoadingLock. If that lookup fails, the per-name lock falls back to this
 * instance. LayerClassLoader calls doLoadClass with delegateParent false so the search does not go
 * back up into the layer.
 */
package dravedor.erp.framework.core;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class LayerAppClassLoader extends URLClassLoader
{
	protected final String appName;
	
	/**
	 * Class实例的方法Ref对象。用于支持jdk7以前的并发锁定机制。
	 */
	private static final Method GET_CLASSLOADING_LOCK_METHOD;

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
	 * The loader starts with no URLs; repositories must be added through addRepository. The parent
	 * is typed as LayerClassLoader because doLoadClass casts getParent() to it.
	 */
	public LayerAppClassLoader(LayerClassLoader layerClassLoader,
			String appName)
	{
		super(new URL[0], layerClassLoader);

		this.appName = appName;
	}

	/**
	 * 增加类路径。
	 * 
	 * @param repository
	 *            类路径
	 */
	public final void addRepository(String repository)
	{
		try
		{
			// The repository must be a URL string such as file:/g/lib/a.jar; a malformed string
			// becomes an IllegalArgumentException that carries the MalformedURLException as its
			// cause.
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
	protected final synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException
	{
		// Direct requests always pass delegateParent true, so the layer loader is tried before
		// this loader's own URLs.
		synchronized (getClassLoadingLockInternal(name))
		{
			return doLoadClass(name, resolve, true);
		}
	}

	protected void prepareLoadClass(String name)
	{
	}

	protected void finishLoadClass(Class<?> clazz)
	{
	}
	

	
	protected final Class<?> doLoadClass(final String name,
			final boolean resolve, boolean delegateParent)
			throws ClassNotFoundException
	{
		Class<?> clazz = null;
		// The subclass hooks bracket a load: prepareLoadClass runs before any lookup, and
		// finishLoadClass runs only when a class was found.
		prepareLoadClass(name);
		
		// 先尝试加载一次指定的类
		clazz = findLoadedClass(name);

		// 如果loadedClass为null，则依次尝试委托给上级加载器加载
		if (clazz == null && delegateParent)
		{
			// A ClassNotFoundException from the layer is swallowed so the search can go on into
			// this loader's repositories.
			LayerClassLoader layerClassLoader = (LayerClassLoader) this
					.getParent();
			if (layerClassLoader != null)
			{
				try
				{
					clazz = layerClassLoader.doLoadClass(name, resolve);
				}
				// Ignore
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		// 如果此时仍为null，则尝试从本层自已加载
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
				resolveClass(clazz);
		}
		else
		{
			// This is reached only when the loaded-class check, the layer and findClass all fail
			// to return a class.
			throw new ClassNotFoundException(name);
		}
		
		finishLoadClass(clazz);

		return clazz;
	}
	
	public final String getAppName()
	{
		return appName;
	}

	/**
	 * The solution name is the same value as the app name.
	 */
	public final String getSolutionName()
	{
		return appName;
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
		// If the reflective lock method is missing, or invoking it throws, the whole loader
		// instance is used as the lock for every class name.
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
		return "LayerAppClassLoader [appName=" + appName
				+ "]" + "@" + Integer.toHexString(hashCode());
	}
}
