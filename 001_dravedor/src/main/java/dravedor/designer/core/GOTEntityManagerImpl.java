/*
 * Applies the designer's entity id and name conventions and picks the Entity subclass for an
 * entity type. Solution ids and names carry a dotted prefix, and only the part after the last dot
 * is used to detect the type or form the simple name. Type codes come from GOTIds.getTypeCode.
 */
package dravedor.designer.core;

import dravedor.designer.got.ClassEntity;
import dravedor.designer.got.DataType;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.got.EnumEntity;
import dravedor.designer.got.Form;
import dravedor.designer.got.Menu;
import dravedor.designer.got.MenuItem;
import dravedor.designer.got.Report;
import dravedor.designer.got.Table;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 设计器的GOT实体管理，实体类型码见GOTIds
 */
class GOTEntityManagerImpl implements GOTEntityManager {

	@Override
	public EntityType getEntityType(String entityId) {
		// lastIndexOf returns -1 when there is no dot, so +1 keeps the whole id; sol.30000001
		// gives 30000001, which starts with 30 and maps to Table.
		String simpleEntityId = entityId.substring(entityId.lastIndexOf(".") + 1);
		// The first enum value whose code prefixes the id wins; if EntityType holds a value that
		// getTypeCode rejects, the loop throws on reaching it.
		for (EntityType entityType : EntityType.values()) {
			if (simpleEntityId.startsWith(GOTIds.getTypeCode(entityType))) {
				return entityType;
			}
		}
		throw new ERPException(ERPExceptionType.WARN, "entityId对应的EntityType不存在：" + entityId);
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		return entityId.contains(".");
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		return entityName.substring(entityName.lastIndexOf(".") + 1);
	}

	@Override
	public Entity getEntity(EntityOperation operation, EntityType entityType, Document document) {
		// Types without a case here yield null, so callers have to handle a null entity.
		switch (entityType) {
		case Class:
			return new ClassEntity(operation, document);
		case DataType:
			return new DataType(operation, document);
		case Enum:
			return new EnumEntity(operation, document);
		case Table:
			return new Table(operation, document);
		case Form:
			return new Form(operation, document);
		case Menu:
			return new Menu(operation, document);
		case MenuItem:
			return new MenuItem(operation, document);
		case Report:
			return new Report(operation, document);
		default:
			return null;
		}
	}
}
