/*
 * A model entity that reports EntityType.Class and adds no other behavior to GOT_Entity.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_Class extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}

}
