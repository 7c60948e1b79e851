/*
 * Report entity with no fields of its own; it only reports its entity type as Report.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_Report extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Report;
	}
}
