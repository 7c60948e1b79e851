/*
 * Hooks a project-specific instantiator into Hibernate's POJO entity handling; property access and
 * proxies come from the inherited tuplizer unchanged.
 */
package dravedor.erp.framework.hibernate.tuple;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.PojoEntityTuplizer;

/**
 * Entity tuplizer whose only override swaps in DravedorRecordInstantiator for creating entity
 * instances.
 */
public class DravedorRecordTuplizer extends PojoEntityTuplizer {
	public DravedorRecordTuplizer(final EntityMetamodel entityMetamodel, final PersistentClass mappedEntity) {
		super(entityMetamodel, mappedEntity);
	}

	/**
	 * Hibernate calls this hook while it sets up the tuplizer, and the mapping is handed on to the
	 * instantiator as it is.
	 */
	protected Instantiator buildInstantiator(final PersistentClass persistentClass) {
		return new DravedorRecordInstantiator(persistentClass);
	}
}
