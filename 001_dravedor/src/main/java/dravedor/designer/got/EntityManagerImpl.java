/*
 * Designer entry points for GOT entities sent as XML strings, and for the main menu order. Every
 * entity operation goes through createEntity, which picks the EntityType from the XML root element
 * name and asks GOTEntityManager for an Entity for that operation. A null Entity becomes an error
 * or false result string instead of an exception. saveEntity and deleteEntity compare the stored
 * element's layer attributes in GOTManager against DesignerContext's edit layer. The menu order
 * lives in MainMenu.xml in a resource directory chosen by the edit layer. saveMenuOrder writes
 * that file and getMenuOrder reads it, and both drop ids that GOTManager cannot resolve.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EntityManagerImpl implements EntityManager {

	@Override
	public String saveEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		} else {
			String currentLayer = ((DesignerContext) ObjectContainer.getInstance(DesignerContext.class))
					.getEditLayer();
			Element rawElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
			// A null element means the entity is not stored yet, so a new entity is saved without
			// any layer check.
			if (rawElement != null) {
				String createdLayer = rawElement.attributeValue("createdLayer");
				String modifyLayer = rawElement.attributeValue("modifiedLayer");
				// Saving is allowed when the edit layer equals either createdLayer or
				// modifiedLayer. For example, edit layer "ext" with created "app" and modified
				// "ext" passes, while created "app" and modified "app" throws.
				if (!currentLayer.equals(createdLayer) && !currentLayer.equals(modifyLayer)) {
					throw new ERPException(ERPExceptionType.ERROR, String.format(
							"当前编辑层为%s，%s节点为%s层节点，无法编辑", currentLayer, entity.getSimpleName(), rawElement.attributeValue("modifiedLayer")));
				}
			}
			return entity.save();
		}
	}

	@Override
	public String updateEntityAlone(String xml) {
		// Unlike saveEntity, there is no layer check here; the entity's updateAlone result string
		// is returned as is.
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		}
		return entity.updateAlone();
	}

	@Override
	public String promoteEntity(String xml) {
		// Uses the Save operation and entity.save(), but skips the layer check that saveEntity
		// performs.
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null) {
			return ProjectConst.ERROR("not defined");
		} else {
			String result = entity.save();
			return result;
		}
	}

	@Override
	public String deleteEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Delete, xml);
		if (entity == null) {
			// Deletion reports FALSE where the save paths report ERROR for an undefined entity.
			return ProjectConst.FALSE("not defined");
		}
		String currentLayer = ((DesignerContext) ObjectContainer.getInstance(DesignerContext.class)).getEditLayer();

		Element rawElement = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
		// Deletion is stricter than saving: only modifiedLayer must equal the edit layer, and
		// createdLayer is not considered.
		if (rawElement != null && !currentLayer.equals(rawElement.attributeValue("modifiedLayer"))) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"当前编辑层为%s，%s节点为%s层节点，无法删除", currentLayer, entity.getSimpleName(), rawElement.attributeValue("modifiedLayer")));
		}
		return entity.delete(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void saveMenuOrder(List<String> menuOrders) {
		/* 检查编辑状态 */
		DesignerContext designerContext = ((DesignerContext) ObjectContainer.getInstance(DesignerContext.class));
		// A blank edit layer is rejected before the resource directory is resolved.
		if (StringUtils.isBlank(designerContext.getEditLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		/* 取得编辑层MainMenu.xml文件所在目录 */
		File resourceDir = null;
		// The "app" layer stores the file in the solution's resource directory, and only for a set
		// edit solution deployed as Source.
		if ("app".equals(designerContext.getEditLayer())) {
			if (StringUtils.isBlank(designerContext.getEditSolution())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionDefinition solution = ((SolutionDefinitionManager) ObjectContainer
					.getInstance(SolutionDefinitionManager.class)).getSolution(designerContext.getEditSolution());
			if (solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!", solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(designerContext.getEditLayer())) {
			// The "ext" layer needs the edited solution's extension, which must also be deployed
			// as Source.
			if (StringUtils.isBlank(designerContext.getEditSolution())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager) ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class))
							.getSolutionExtension(designerContext.getEditSolution());
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(
						String.format("编辑方案扩展%s非源码形式部署，不允许编辑!",
								extensionDefinition.getSolutionDefinition().getSolutionName()));
			}
			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			// Any other layer uses its own layer resource directory and needs no edit solution.
			LayerDefination layer = ((LayerDefinationManager) ObjectContainer
					.getInstance(LayerDefinationManager.class)).getLayer(designerContext.getEditLayer());
			resourceDir = layer.getLayerResourceDir();
		}
		/* 生成Document */
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("mainmenu-configuration");

		// List order becomes file order. Ids that GOTManager cannot resolve are skipped, and a
		// repeated id is written once per occurrence; an empty list writes only the root element.
		for (String menuId : menuOrders) {
			Element menu = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntity(menuId);
			if (menu != null) {
				Element menuConfigurationElement = root.addElement("menu-configuration");
				Element property = menuConfigurationElement.addElement("property")
						.addAttribute("name", "menuId");
				property.setText(menuId);
			}
		}
		FileUtils.writeDocumentToFile(new File(resourceDir, "MainMenu.xml"), document);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getMenuOrder() {
		/* 检查编辑状态 */
		DesignerContext designerContext = ((DesignerContext) ObjectContainer.getInstance(DesignerContext.class));
		// Resolves the directory with the same rules as saveMenuOrder, so both methods use the
		// same MainMenu.xml.
		if (StringUtils.isBlank(designerContext.getEditLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		/* 取得编辑层MainMenu.xml文件所在目录 */
		File resourceDir = null;
		if ("app".equals(designerContext.getEditLayer())) {
			if (StringUtils.isBlank(designerContext.getEditSolution())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionDefinition solution = ((SolutionDefinitionManager) ObjectContainer
					.getInstance(SolutionDefinitionManager.class)).getSolution(designerContext.getEditSolution());
			if (solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!", solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(designerContext.getEditLayer())) {
			if (StringUtils.isBlank(designerContext.getEditSolution())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager) ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class))
							.getSolutionExtension(designerContext.getEditSolution());
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(
						String.format("编辑方案扩展%s非源码形式部署，不允许编辑!",
								extensionDefinition.getSolutionDefinition().getSolutionName()));
			}
			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			LayerDefination layer = ((LayerDefinationManager) ObjectContainer
					.getInstance(LayerDefinationManager.class)).getLayer(designerContext.getEditLayer());
			resourceDir = layer.getLayerResourceDir();
		}

		List<String> menuOrders = new ArrayList<String>();
		File mainMenuXml = new File(resourceDir, "MainMenu.xml");
		// When no file exists yet, the method returns an empty list.
		if (mainMenuXml.exists()) {
			Document document = FileUtils.readFileToDocument(mainMenuXml);
			List<Element> menuConfigurationElements = (List<Element>) document.getRootElement()
					.elements("menu-configuration");
			for (Element menuConfigurationElement : menuConfigurationElements) {
				// Only the "property" child whose name attribute is "menuId" is read; other
				// children are ignored.
				Element property = (Element) menuConfigurationElement
						.selectSingleNode("./property[@name='menuId']");
				if (property != null) {
					Element menu = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
							.getEntity(property.getTextTrim());
					if (menu != null) {
						// Returns the stored element's id attribute, not the trimmed text from the
						// file, and only for menus that still resolve.
						menuOrders.add(menu.attributeValue("id"));
					}
				}
			}
		}
		return menuOrders;
	}

	@Override
	public String syncEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Sync, xml);
		if (entity == null) {
			return ProjectConst.FALSE("not defined");
		}
		return entity.sync();
	}

	/**
	 * Syncs every element of the given type and reports one line per element, such as
	 * "Type.id.name:sync OK" or "...:sync False".
	 */
	@Override
	public String syncEntitys(EntityType entityType) {
		StringBuffer msgBuffer = new StringBuffer();
		Iterator<Element> entityIterator = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
				.getEntitys(entityType).values().iterator();
		while (entityIterator.hasNext()) {
			Element entityElement = entityIterator.next();
			// Each stored element is serialised back to XML so it can go through the same
			// createEntity parsing as a single sync.
			Entity entity = createEntity(EntityOperation.Sync, entityElement.asXML());

			String syncResult;
			if (entity == null) {
				syncResult = ProjectConst.FALSE("not defined");
			} else {
				syncResult = entity.sync();
			}
			// Only the exact string "true" counts as success; any other result, including the
			// not-defined one, is reported as False.
			if (syncResult.equals("true")) {
				msgBuffer.append(entityElement.getName() + "." + entityElement.attributeValue("id") + "."
						+ entityElement.attributeValue("name") + ":sync OK\n");
			} else {
				msgBuffer.append(entityElement.getName() + "." + entityElement.attributeValue("id") + "."
						+ entityElement.attributeValue("name") + ":sync False\n");
			}
		}
		return msgBuffer.toString();
	}

	private Entity createEntity(EntityOperation operation, String xml) {
		Document doc = Dom4jUtils.parserElement(xml).getDocument();
		// EntityType.valueOf throws IllegalArgumentException when the root element name is not an
		// EntityType constant.
		EntityType entityType = EntityType.valueOf(doc.getRootElement().getName());
		return ((GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class)).getEntity(operation, entityType,
				doc);
	}

}
