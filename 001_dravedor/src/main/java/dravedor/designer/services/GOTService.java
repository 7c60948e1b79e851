/*
 * Contract for an entity-model service whose operations mostly take and return plain Strings, with
 * several accepting a single args or JSON string. A few use typed values instead: EntityType,
 * IEntity and EntityResult.
 */
package dravedor.designer.services;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;
import java.util.Map;

public interface GOTService {

	String updateEntityAlone(String args);

	String deleteEntity(String entityId);

	String revertEntity(String args);

	String getNodeExtends(String layerName, String entityId, String args);

	String getNodeRef(String layerName, String entityId, String args);

	String getEntity(String args);

	/**
	 * Two-level map: the outer key is an EntityType, and each inner map is keyed and valued by
	 * Strings.
	 */
	Map<EntityType, Map<String, String>> getGOTEnttiys();

	String getEntityId(EntityType fileNameToEntityType);

	String saveEntity(String entityJSON);

	void saveMenuOrder(List<String> menuOders);

	List<String> getMenuOrder();

	String promoteEntity(String entityJson);

	String syncGOT();

	String syncDataDictionary();

	String syncEntity(String entityJson);

	String syncEntitys(EntityType entityType);

	String printRefGOT();

	EntityResult compareEntity(IEntity leftEntity, IEntity rightEntity);

	boolean isSafeMode();

	Object getErrors();

	/**
	 * getDesignDoc reads back using only entityId and docType, so docPrefix is not part of the
	 * lookup pair.
	 */
	void setDesignDoc(String entityId, String docType, String docPrefix, String docContent);

	String getDesignDoc(String entityId, String docType);
	String  validateDeleteTableField(String tableName,String fieldName);

	void exportModule(String solutionName);

	void importModule(String solutionName);

	void deleteModule(String solutionName);

	void exportDataTransferScript(String args, String scriptDescription);
	
	/**
	 * Returns raw bytes rather than a String, unlike the other sync-style calls.
	 */
	byte[] synchronizeColumnOrder(String tableName);

	void reloadGOT();

	List<String> getEditUsers(String entityId, String method, String soutionName);

}
