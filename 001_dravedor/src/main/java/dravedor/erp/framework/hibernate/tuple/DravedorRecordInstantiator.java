/*
 * Hibernate Instantiator that records the mapped class once and asks
 * ObjectContainer.newLayeredInstance for each new entity instead of calling a constructor itself.
 */
package dravedor.erp.framework.hibernate.tuple;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.Serializable;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.Instantiator;

/**
 * 创建实体时取当前层向下最上层的同名表类（ObjectContainer.newLayeredInstance），而非映射中的类本身。
 */
public class DravedorRecordInstantiator implements Instantiator {

	private final Class<?> mappedClass;

	public DravedorRecordInstantiator(PersistentClass persistentClass) {
		this.mappedClass = persistentClass.getMappedClass();
	}

	@Override
	public Object instantiate(Serializable id) {
		// The id is ignored; every call builds the entity the same way as the no-argument form.
		return instantiate();
	}

	@Override
	public Object instantiate() {
		return ObjectContainer.newLayeredInstance(mappedClass);
	}

	@Override
	public boolean isInstance(Object object) {
		// Checks only against the mapped class, so a layered instance passes when it is that class
		// or a subtype of it.
		return mappedClass.isInstance(object);
	}
}
