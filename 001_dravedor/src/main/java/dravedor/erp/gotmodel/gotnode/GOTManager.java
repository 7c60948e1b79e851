/*
 * Contract for the registry of model entities. It covers initialization and re-initialization at
 * global, solution or form scope, lookup by id or by name, listing by type, and loading from or
 * unloading to files. The default getters narrow the typed getEntity to each entity class, so an
 * implementation only supplies the generic lookups.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface GOTManager {

	public void initialize();

	public void reInitializeGlobal();

	public void reInitializeSolution(String solutionName);

	public void reInitializeForm(String formName);

	public byte[] getGOTJSONByte();

	public GOT_Entity getEntity(String entityId);

	public <T extends GOT_Entity> T getEntity(Class<T> type, String entityId);

	public GOT_Entity getEntityByName(EntityType entityType, String entityName);

	public <T extends GOT_Entity> T getEntityByName(Class<T> type, String entityName);

	public Collection<GOT_Entity> getEntitys(EntityType entityType);

	/**
	 * The translator sorts the returned list in place when it orders menus.
	 */
	public <T extends GOT_Entity> List<T> getEntitys(Class<T> type);

	/**
	 * Each typed getter forwards to getEntity(Class, String). The translator treats a null result
	 * from getMenuItem as a missing entity.
	 */
	default GOT_Enum getEnum(String enumId) {
		return getEntity(GOT_Enum.class, enumId);
	}

	default GOT_Class getClass(String classId) {
		return getEntity(GOT_Class.class, classId);
	}

	default GOT_DataType getDataType(String dataTypeId) {
		return getEntity(GOT_DataType.class, dataTypeId);
	}

	default GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	default GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	default GOT_MenuItem getMenuItem(String menuItemId) {
		return getEntity(GOT_MenuItem.class, menuItemId);
	}

	default GOT_Menu getMenu(String menuId) {
		return getEntity(GOT_Menu.class, menuId);
	}

	default GOT_Report getReport(String reportId) {
		return getEntity(GOT_Report.class, reportId);
	}

	public void loadEntitys(Collection<File> entityFiles);

	public void unloadEntitys(Map<EntityType, Set<String>> entityIdsByType);

}
