/*
 * Maps a GOT entity id to its XML definition file. The file is looked up in the GOT directory of
 * the current layer, or, for solution entities, of the entity's solution or solution extension.
 * getEntityXml(String) gets the entity type and name from the container's managers, picks a root
 * directory and appends a type-specific subfolder. The other two lookups return null.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 默认返回本地工程中的GOT对象定义文件，不提供对象代码
 */
class GOTEntityLocatorImpl implements GOTEntityLocator {

    @Override
    public File getEntityXml(String entityId) {
        EntityType entityType = ObjectContainer.getInstance(GOTEntityManager.class).getEntityType(entityId);
        String entityName = this.getEntityName(entityId);
        File gotRootDir = null;
        // For solution entities, only the app and ext layers set a root. In any other current
        // layer gotRootDir stays null, and File with a null parent resolves the child path on its
        // own.
        if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)) {
            String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
            if ("app".equals(currentLayer)) {
                gotRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(this.getSolution(entityId));
            } else if ("ext".equals(currentLayer)) {
                gotRootDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(this.getSolution(entityId));
            }
        } else {
            gotRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
        }
        File entityXML = null;
        // Example: a Form named Sales gives root/forms/Sales.xml. Any entity type without a case
        // here yields null.
        switch (entityType) {
            case Class:
                entityXML = new File(gotRootDir, "/classes/" + entityName + ".xml");
                break;
            case DataType:
                entityXML = new File(gotRootDir, "/datadictionary/datatypes/" + entityName + ".xml");
                break;
            case Enum:
                entityXML = new File(gotRootDir, "/datadictionary/enums/" + entityName + ".xml");
                break;
            case Table:
                entityXML = new File(gotRootDir, "/datadictionary/tables/" + entityName + ".xml");
                break;
            case Form:
                entityXML = new File(gotRootDir, "/forms/" + entityName + ".xml");
                break;
            case Menu:
                entityXML = new File(gotRootDir, "/menus/" + entityName + ".xml");
                break;
            case MenuItem:
                entityXML = new File(gotRootDir, "/menuitems/" + entityName + ".xml");
                break;
            case Report:
                entityXML = new File(gotRootDir, "/reports/" + entityName + ".xml");
                break;
            default:
                entityXML = null;
        }
        return entityXML;
    }

    @Override
    public File getEntityXml(EntityType entityType, String entityName) {
        return null;
    }

    @Override
    public File getEntityJava(String entityId) {
        return null;
    }

    /**
     * The solution is the part of the id before its last dot, so an id a.b.C gives a.b.
     */
    private String getSolution(String entityId) {
        if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)) {
            return entityId.substring(0, entityId.lastIndexOf("."));
        } else {
            return null;
        }
    }

    /**
     * Reads the name attribute of the entity's element from the GOT manager. That name, not the
     * id, becomes the file name.
     */
    private String getEntityName(String entityId) {
        return ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).attributeValue("name");
    }
}
