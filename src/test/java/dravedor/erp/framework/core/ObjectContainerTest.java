/*
 * Exercises the static ObjectContainer directly. Unkeyed and keyed registrations are stored apart.
 * registerType makes newInstance create a new object on every call. clear(ClassLoader) removes
 * only instances whose classes came from that loader, and clear with the container's class name
 * removes the rest. The container state is static, so registrations from one test stay visible to
 * later ones unless they are cleared.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 对象容器：按接口、按接口+关键字的登记与获取，登记类型的新建，以及按类加载器和按容器名的清除。
 */
class ObjectContainerTest {

	@Test
	void keyedInstancesAreSeparateFromTheUnkeyedOne() {
		ServerListenerManager global = new ServerListenerManagerImpl();
		ServerListenerManager forA = new ServerListenerManagerImpl();
		ObjectContainer.registerInstance(ServerListenerManager.class, global);
		ObjectContainer.registerInstance(ServerListenerManager.class, "a", forA);

		assertSame(global, ObjectContainer.getInstance(ServerListenerManager.class));
		assertSame(forA, ObjectContainer.getInstance(ServerListenerManager.class, "a"));
		// An unknown key returns null; it does not fall back to the unkeyed instance.
		assertNull(ObjectContainer.getInstance(ServerListenerManager.class, "b"));
	}

	@Test
	void newInstanceCreatesTheRegisteredTypeEachTime() {
		ObjectContainer.registerType(List.class, ArrayList.class);
		Object first = ObjectContainer.newInstance(List.class);
		assertTrue(first instanceof ArrayList);
		assertNotSame(first, ObjectContainer.newInstance(List.class));
		// 未登记类型的类创建其自身的实例
		assertEquals(ServerListenerManagerImpl.class, ObjectContainer.newInstance(ServerListenerManagerImpl.class).getClass());
	}

	@Test
	void clearByLoaderDropsOnlyWhatThatLoaderLoaded() throws Exception {
		// This loader defines only ServerListenerManagerImpl itself, from the parent's .class
		// bytes, and delegates every other name. The result is a Class with the same name but a
		// different defining loader.
		ClassLoader appLoader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(ServerListenerManagerImpl.class.getName()))
					return super.loadClass(name, resolve);
				try {
					byte[] bytes = getParent().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// The instance's class belongs to appLoader, which is what clear(appLoader) below keys on.
		Object fromApp = appLoader.loadClass(ServerListenerManagerImpl.class.getName()).getDeclaredConstructor().newInstance();
		ServerListener listener = new ServerListener() {
			public void serverStarted() {}
			public void serverStopping() {}
		};
		ObjectContainer.registerInstance(Object.class, "app", fromApp);
		ObjectContainer.registerInstance(ServerListener.class, listener);

		// The anonymous listener's class comes from the test's own loader, so clearing appLoader
		// leaves it registered.
		ObjectContainer.clear(appLoader);
		assertNull(ObjectContainer.getInstance(Object.class, "app"));
		assertSame(listener, ObjectContainer.getInstance(ServerListener.class));

		// Clearing by the container's class name also removes the unkeyed listener that survived
		// the loader-based clear.
		ObjectContainer.clear(ObjectContainer.class.getName());
		assertNull(ObjectContainer.getInstance(ServerListener.class));
	}
}
