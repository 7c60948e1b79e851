/*
 * Resolves designer entities across model layers: an entity id is turned into its name through the
 * GOT manager, and that name selects a per-type XML file under a layer's model directory. The
 * layer chain is followed through each layer's lower-layer name until the sentinel
 * "Dravedor_ERP_No_More_Layer" marks the bottom. The revertable lookup first finds the nearest
 * lower layer that holds the entity, then loads that layer's file.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class LayeredEntityManagerImpl implements LayeredEntityManager {

	/**
	 * Existence is judged only by the file the layer itself reports for this type and name; a null
	 * file or a missing file both give false.
	 */
	@Override
	public boolean isEntityInLayer(EntityType entityType, String entityId, String layer) {
		
		LayerDefination layerObj = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		String entityName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).attributeValue("name");
		File f = layerObj.getEntityFile(entityType, entityName);
		if (f == null || f.exists() == false)
			return false;
		return true;

	}

	@Override
	public Element getEntity(String layer, EntityType entityType, String entityId) {
		
		LayerDefination layerObj = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		File entityFile = null;
		String entityName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).attributeValue("name");
		switch (entityType) {
		case Class:
			// Files are keyed by entity name, not id; for example Table "Cust" maps to
			// <modelDir>/got/datadictionary/tables/Cust.xml.
			entityFile = new File(layerObj.getLayerModelDir() + "/got/classes/" + entityName + ".xml");
			break;
		case DataType:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/datadictionary/datatypes/" + entityName
					+ ".xml");
			break;
		case Enum:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/datadictionary/enums/" + entityName + ".xml");
			break;
		case Table:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/datadictionary/tables/" + entityName
					+ ".xml");
			break;
		case Form:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/forms/" + entityName + ".xml");
			break;
		case Menu:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/menus/" + entityName + ".xml");
			break;
		case MenuItem:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/menuitems/" + entityName + ".xml");
			break;
		case Report:
			entityFile = new File(layerObj.getLayerModelDir() + "/got/reports/" + entityName + ".xml");
			break;
		// Any entity type without a case here stops the load with a warning-level exception
		// instead of reading a file.
		default:
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的GOT实体类型：%s", entityType));
		}
		// The element returned is the root of the loaded file, so callers get the whole entity
		// definition.
		Document doc = FileIOXML.loadDocument(entityFile.getAbsolutePath());
		return doc.getRootElement();

	}

	/**
	 * Returns null when no layer below the edit layer holds the entity, so callers must treat null
	 * as having nothing to revert to.
	 */
	@Override
	public Element getRevertalbeEntity(EntityType entityType, String entityId) {
		
		String underlyingLayer = getEntityUnderlyingLayer(entityType, entityId);
		if ("Dravedor_ERP_No_More_Layer".equals(underlyingLayer))
			return null;
		return getEntity(underlyingLayer, entityType, entityId);

	}

	/**
	 * The layer currently being edited is never checked itself; the answer is either a lower
	 * layer's name or the sentinel.
	 */
	@Override
	public String getEntityUnderlyingLayer(EntityType entityType, String entityId) {
		
		LayerDefinationManager layerMgr = ObjectContainer.getInstance(LayerDefinationManager.class);
		String editLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		LayerDefination currentLayer = layerMgr.getLayer(editLayer);
		if (currentLayer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer"))
			return "Dravedor_ERP_No_More_Layer";
		// 从编辑层的下一层开始逐层向下查找包含该实体的层
		currentLayer = layerMgr.getLayer(currentLayer.getLowerLayer());
		// A null layer from the manager also ends the search with the sentinel.
		while(currentLayer != null){
			if(isEntityInLayer(entityType, entityId, currentLayer.getLayerName())){
				return currentLayer.getLayerName();
			}
			String underLayer = currentLayer.getLowerLayer();
			// Example: with edit layer A over B over the sentinel, if B lacks the entity the loop
			// breaks here and the sentinel is returned.
			if(underLayer.equals("Dravedor_ERP_No_More_Layer"))
				break;
			currentLayer = layerMgr.getLayer(underLayer);
		}
		return "Dravedor_ERP_No_More_Layer";

	}

}
