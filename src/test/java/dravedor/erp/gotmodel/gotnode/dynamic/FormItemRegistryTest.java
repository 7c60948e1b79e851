/*
 * Tests FormItemRegistryImpl and MenuRegistryImpl in isolation. Each test registers a new
 * implementation in ObjectContainer, registers definitions through it, and reads them back by form
 * or menu id. Form item definitions are created reflectively through their three-String
 * constructor. Button definitions nested in a group reach the registry only through that group.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.form.ButtonDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.ButtonGroupDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinition;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 构造器的register()把定义交给ObjectContainer中的FormItemRegistry/MenuRegistry；登记的定义按FormId/MenuId保留，按登记顺序读回。
 * 定义实例按构造器的方式（(formId, formItemId, formItemName)构造方法）创建。
 */
class FormItemRegistryTest {

	/**
	 * Looks up the (entityId, id, name) constructor among the declared ones; setAccessible lets it
	 * be called even when not public, and a class without it fails with NoSuchMethodException.
	 */
	private static <T> T newDefinition(Class<T> definitionClass, String entityId, String id, String name) throws Exception {
		Constructor<T> constructor = definitionClass.getDeclaredConstructor(String.class, String.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance(entityId, id, name);
	}

	@Test
	void registeredFormItemsAreKeptPerFormInOrder() throws Exception {
		// Registering a new implementation replaces whatever an earlier test left in the
		// container, so form 40000001 starts with no items.
		ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
		FormItemRegistry registry = ObjectContainer.getInstance(FormItemRegistry.class);

		ButtonGroupDefinition group = newDefinition(ButtonGroupDefinition.class, "40000001", "59001", "InjectedGroup");
		ButtonDefinition button = newDefinition(ButtonDefinition.class, "40000001", "59002", "InjectedButton");
		// The button is added only to the group, never registered, so getFormItems returns 2
		// entries (group, single), not 3.
		group.addButtonDefinition(button);
		ButtonDefinition single = newDefinition(ButtonDefinition.class, "40000001", "59003", "InjectedSingle");

		registry.registerFormItem(group);
		registry.registerFormItem(single);

		List<FormItemDefinition> formItems = registry.getFormItems("40000001");
		assertEquals(2, formItems.size());
		assertSame(group, formItems.get(0));
		assertSame(single, formItems.get(1));
		assertEquals(FormItemType.ButtonGroup, formItems.get(0).getFormItemType());
		assertSame(button, formItems.get(0).getChildFormItemDefinitions().get(0));
		// Adding the button to the group sets its parent id to the group's id, 59001.
		assertEquals("59001", button.getParentId());
		// A form id with nothing registered yields an empty list rather than null.
		assertTrue(registry.getFormItems("40000002").isEmpty());
	}

	@Test
	void registeredMenuNodesAreKeptPerMenu() throws Exception {
		MenuRegistryImpl menuRegistry = new MenuRegistryImpl();
		ObjectContainer.registerInstance(MenuRegistry.class, menuRegistry);

		MenuSubDefinition menuSub = new MenuSubDefinition("60000001", "5123", "Injected");
		ObjectContainer.getInstance(MenuRegistry.class).register(menuSub);

		// Reads back through the same instance that was registered, confirming that register on
		// the container's MenuRegistry stored into it.
		List<MenuNodeDefinition> menuNodes = menuRegistry.getMenuNodes("60000001");
		assertEquals(1, menuNodes.size());
		assertSame(menuSub, menuNodes.get(0));
		assertTrue(menuRegistry.getMenuNodes("60000002").isEmpty());
	}
}
