/*
 * Builds JSON for the model entities held by GOTManager. It parses each entity's stored XML with
 * dom4j and passes the root element to the matching GOTXML2Json converter. translator() puts
 * enums, data types and tables under a DataDictionary object, adds menu items, menus and the main
 * menu beside it, and serializes the whole tree once; each typed translator overload returns the
 * JSON of a single entity. The main menu is first assembled as an XML Menu element: menus are
 * fetched, ordered by sortMenus and optionally filtered to one solution, then each MenuRefMenuItem
 * reference is replaced by the full menu item XML before conversion. DocumentException from
 * parsing is rethrown as ERPException.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GOTJSONTranslatorImpl implements GOTJSONTranslator {

	/**
	 * Used only to record a failed menu sort at debug level, so a sort error does not stop the
	 * main menu from being built.
	 */
	private static Logger log = Logger.getLogger(GOTJSONTranslatorImpl.class);

	/**
	 * Name of the ordering file that sortMenus looks for in a chosen resource directory; when no
	 * such file exists, menus fall back to name order.
	 */
	private static final String MAIN_MENU_CONFIG_FILE = "MainMenu.xml";

	@Override
	public String translator() {
		// The true flag makes the fastjson object keep insertion order, so each section's "id" key
		// comes first and entities keep the order of the manager's collection.
		JSONObject jsonDataDictionary = new JSONObject(true);

		GOTManager manager = ObjectContainer.getInstance(GOTManager.class);

		JSONObject jsonEnums = new JSONObject(true);
		// Entity names share this map with the "id" key, and a later entity with an already used
		// name replaces the earlier entry.
		jsonEnums.put("id", "Enums");
		Collection<GOT_Enum> enumList = manager.getEntitys(GOT_Enum.class);
		for (GOT_Enum entity : enumList) {
			jsonEnums.put(entity.getName(), toEnumJson(entity));
		}
		jsonDataDictionary.put("Enums", jsonEnums);

		JSONObject jsonDataTypes = new JSONObject(true);
		jsonDataTypes.put("id", "DataTypes");
		Collection<GOT_DataType> dataTypes = manager.getEntitys(GOT_DataType.class);
		for (GOT_DataType dataType : dataTypes) {
			jsonDataTypes.put(dataType.getName(), toDataTypeJson(dataType));
		}
		jsonDataDictionary.put("DataTypes", jsonDataTypes);

		JSONObject jsonTables = new JSONObject(true);
		jsonTables.put("id", "Tables");
		Collection<GOT_Table> tables = manager.getEntitys(GOT_Table.class);
		for (GOT_Table table : tables) {
			jsonTables.put(table.getName(), toTableJson(table));
		}
		jsonDataDictionary.put("Tables", jsonTables);

		// Menu items and menus are not added to DataDictionary; they become top-level siblings of
		// it in jsonGOT.
		JSONObject jsonMenuItems = new JSONObject(true);
		jsonMenuItems.put("id", "MenuItems");
		Collection<GOT_MenuItem> menuItems = manager.getEntitys(GOT_MenuItem.class);
		for (GOT_MenuItem menuItem : menuItems) {
			jsonMenuItems.put(menuItem.getName(), toMenuItemJson(menuItem));
		}

		JSONObject jsonMenus = new JSONObject(true);
		jsonMenus.put("id", "Menus");
		Collection<GOT_Menu> menus = manager.getEntitys(GOT_Menu.class);
		for (GOT_Menu menu : menus) {
			jsonMenus.put(menu.getName(), toMenuJson(menu));
		}

		// A null solution name turns off solution filtering, so every menu is included, and
		// sortMenus picks its ordering file from the current layer.
		JSONObject jsonMainMenu = translatorMainMenu(null);

		JSONObject jsonGOT = new JSONObject(true);

		jsonGOT.put("DataDictionary", jsonDataDictionary);
		jsonGOT.put("MenuItems", jsonMenuItems);
		jsonGOT.put("Menus", jsonMenus);
		jsonGOT.put("MainMenu", jsonMainMenu);

		return jsonGOT.toJSONString();
	}

	@Override
	public String translator(GOT_Enum entity) {
		// Each public overload delegates to a private converter that returns a JSONObject, so
		// translator() can nest the same result without reparsing a string.
		return toEnumJson(entity).toJSONString();
	}

	private JSONObject toEnumJson(GOT_Enum entity) {
		try {
			String xml = entity.getEntityXml();
			// parseText throws DocumentException on malformed XML, and that is turned into an
			// ERPException below.
			Element element = DocumentHelper.parseText(xml).getRootElement();
			JSONObject jsonEntity = GOTXML2Json.EnumXml2Json(element, null);
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Enum XML转换JSON错误", e);
		}
	}

	@Override
	public String translator(GOT_DataType entity) {
		return toDataTypeJson(entity).toJSONString();
	}

	private JSONObject toDataTypeJson(GOT_DataType entity) {
		try {
			String xml = entity.getEntityXml();
			Element element = DocumentHelper.parseText(xml).getRootElement();
			GOT_DataType dataType = entity;
			JSONObject jsonEntity;
			// String and component types have their own converters; every other DravedorDataType
			// uses the general one.
			if (dataType.getDravedorDataType() == DravedorDataType.TypeString) {
				jsonEntity = GOTXML2Json.StringDataTypeXml2Json(element, null);
			} else if (dataType.getDravedorDataType() == DravedorDataType.TypeComponent) {
				jsonEntity = GOTXML2Json.ComponentDataTypeXml2Json(element, null);
			} else {
				jsonEntity = GOTXML2Json.DataTypeXml2Json(element, null);
			}
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "DataType XML转换JSON错误", e);
		}
	}

	@Override
	public String translator(GOT_Table entity) {
		return toTableJson(entity).toJSONString();
	}

	private JSONObject toTableJson(GOT_Table entity) {
		try {
			String xml = entity.getEntityXml();
			Element element = DocumentHelper.parseText(xml).getRootElement();
			JSONObject jsonEntity = GOTXML2Json.TableXml2Json(element, null);
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Table XML转换JSON错误", e);
		}
	}

	@Override
	public String translator(GOT_Form entity) {
		return toFormJson(entity).toJSONString();
	}

	private JSONObject toFormJson(GOT_Form entity) {
		try {
			String xml = entity.getEntityXml();
			Element element = DocumentHelper.parseText(xml).getRootElement();
			JSONObject jsonEntity = GOTXML2Json.FormXml2Json(element, null);
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误", e);
		}
	}

	@Override
	public String translator(GOT_MenuItem entity) {
		return toMenuItemJson(entity).toJSONString();
	}

	private JSONObject toMenuItemJson(GOT_MenuItem entity) {
		try {
			String xml = entity.getEntityXml();
			Element element = DocumentHelper.parseText(xml).getRootElement();
			JSONObject jsonEntity = GOTXML2Json.MenuItemXml2Json(element, null);
			// 菜单项的显示名称使用实体的Label
			JSONObject propertiesJson = jsonEntity.getJSONObject("Properties");
			propertiesJson.getJSONObject("Label").put("V", entity.getLabel());
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误", e);
		}
	}

	@Override
	public String translator(GOT_Menu entity) {
		return toMenuJson(entity).toJSONString();
	}

	private JSONObject toMenuJson(GOT_Menu entity) {
		try {
			String xml = entity.getEntityXml();
			Element element = DocumentHelper.parseText(xml).getRootElement();
			JSONObject jsonEntity = GOTXML2Json.MenuXml2Json(element, null);
			return jsonEntity;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Menu XML转换JSON错误", e);
		}
	}

	@Override
	public String translatorSolutionMainMenu(String solutionName) {
		return translatorMainMenu(solutionName).toJSONString();
	}

	protected JSONObject translatorMainMenu(String solutionName) {
		// A new synthetic root is built on every call, and each menu's parsed root element becomes
		// one of its children.
		Element mainMenu = DocumentHelper.createElement("Menu");
		mainMenu.addAttribute("name", "MainMenu");

		try {
			// 解决方案的主菜单按模块隔开
			List<GOT_Menu> menus = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Menu.class);

			// If sorting fails, the menus keep the order returned by the manager.
			try {
				sortMenus(solutionName, menus);
			} catch (Exception e) {
				log.debug("菜单排序错误", e);
			}

			for (GOT_Menu menuEntity : menus) {
				// Filtering happens only for a non-blank solution name.
				if (StringUtils.isNotBlank(solutionName)) {
					LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
					// For app and ext menus, the owning solution is the id up to its last dot, so
					// the id "SolA.Sales" gives "SolA". An id without a dot makes substring throw.
					if (gotEntityManager.isSolutionEntityId(menuEntity.getId())) {
						if("app".equals(menuEntity.getCreatedLayer()) || "ext".equals(menuEntity.getCreatedLayer())) {
							String entitySolutionName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
							if (!solutionName.equals(entitySolutionName)) {
								continue;
							}
						} else if("plg".equals(menuEntity.getCreatedLayer())) {
							// For plg menus, the id prefix names a plugin, and the plugin's
							// definition supplies the solution it belongs to.
							String solutionPluginName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
							if(!solutionPluginDefinition.getSolutionName().equals(solutionName)) {
								continue;
							}
						} else {
							// A solution menu from any other layer aborts building the whole main
							// menu.
							throw new ERPException(ERPExceptionType.ERROR, String.format("此情况暂不支持，菜单%s创建层错误", menuEntity.getId()));
						}
					} else {
						// A menu that is not a solution entity is kept only when the requested
						// solution is the objects solution.
						if (!solutionName.equals(FrameworkEnvironment.getObjectsSolutionName())) {
							continue;
						}
					}
				}

				String menuXml = menuEntity.getEntityXml();
				// The entity XML is reparsed, so changing the Visible value below does not touch
				// the entity's stored XML string.
				Element menu = DocumentHelper.parseText(menuXml).getRootElement();

				// 导出MainMenu时是否显示，直接从Menu对象中取Visible属性
				Element visibleProperty = GOTHelper.getProperty(menu, "Visible");
				// A missing Visible property is appended under Properties; a menu XML with no
				// Properties element would make this throw NullPointerException.
				if (visibleProperty == null) {
					visibleProperty = menu.element("Properties").addElement("Property");
					visibleProperty.addElement("Name").addText("Visible");
					visibleProperty.addElement("Value");
				}
				// The value is always overwritten with the entity's isVisible, written as "true"
				// or "false".
				visibleProperty.element("Value").setText(Boolean.toString(menuEntity.isVisible()));
				mainMenu.add(menu);
			}

		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MainMenu节点构建异常", e);
		}

		try {

			// This selects MenuRefMenuItem nodes at any depth below the menus, but never mainMenu
			// itself.
			String xpath = "*//MenuRefMenuItem";

			List<Element> items = mainMenu.selectNodes(xpath);
			for (Element item : items) {

				// The refentityid attribute of the reference's MenuItem property holds the target
				// item id. A reference without it is skipped here but is still removed in the
				// second loop, so it is dropped from the output.
				String menuitemId = getProperty(item, "MenuItem").attributeValue("refentityid");
				if(menuitemId == null) {
					continue;
				}
				GOT_MenuItem menuItemEntity = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuitemId);
				// An unknown item id fails with NullPointerException, and the message names that
				// id.
				Objects.requireNonNull(menuItemEntity, String.format("MenuItem【id='%s'】实体不存在", menuitemId));

				Element menuitem = DocumentHelper.parseText(menuItemEntity.getEntityXml()).getRootElement();
				// idInMenu keeps the reference's own id on the expanded item, so the converted
				// item can be tied back to its place in the menu.
				menuitem.addAttribute("idInMenu", item.attributeValue("id"));
				// The Visible value set on the reference is copied onto the expanded item as an
				// added property.
				Element ep = menuitem.element("Properties").addElement("Property");
				ep.addElement("Name").addText("Visible");
				ep.addElement("Value").addText(getPropertyValue(item, "Visible"));

				Element pRLabel = getProperty(item, "Label");
				Element pLabel = getProperty(menuitem, "Label");
				// Label precedence works as follows: a non-empty label on the reference wins;
				// otherwise the item's own Label value is kept; only if that is also empty is the
				// entity's getLabel used. For example, reference "" and item "" gives getLabel(),
				// while reference "Orders" always gives "Orders".
				if (!pRLabel.elementText("Value").equals("")) {
					pLabel.element("Value").setText(pRLabel.elementText("Value"));
				} else if (pLabel.elementText("Value").equals("")) {
					pLabel.element("Value").setText(menuItemEntity.getLabel());
				}

				// The dom4j element list is backed by the parent, so inserting at the reference's
				// index places the item just before the reference. The loop then breaks because
				// the reference has shifted one position later.
				Element parent = (Element) item.getParent();
				List list = parent.elements();
				for (int i = 0; i < list.size(); i++) {
					Element child = (Element) list.get(i);
					if (child.equals(item)) {
						list.add(i, menuitem);
						break;
					}
				}

			}
			// Removal is done in a separate pass so that the parents' child lists are not changed
			// while references are still being expanded; only the expanded items remain.
			for (Element item : items) {
				Element parent = (Element) item.getParent();
				parent.remove(item);

			}

		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MainMenu拟合MenuItem异常", e);
		}

		return GOTXML2Json.MainMenuXml2Json(mainMenu, null);
	}

	/**
	 * 根据MainMenu.xml中配置的顺序对主菜单排序，未配置的菜单排在后面并按名称排序
	 * @param solutionName
	 * @param menus
	 */
	protected void sortMenus(String solutionName, List<GOT_Menu> menus) {
		// 读取配置文件中的排列顺序
		File mainMenuConfigXml = null;

		// When a solution is named, the file comes from the extension directory if an extension
		// exists, else from the solution directory if the solution exists, else from the ent layer
		// directory. The file's existence is not checked here.
		if (StringUtils.isNotBlank(solutionName)) {
			SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class);
			if (extensionDefinitionManager.solutionExtensionExists(solutionName)) {
				SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
				mainMenuConfigXml = new File(extensionDefinition.getExtensionResourceDir(), MAIN_MENU_CONFIG_FILE);
			} else {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
						.getInstance(SolutionDefinitionManager.class);
				if (solutionDefinitionManager.solutionExists(solutionName)) {
					SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
					mainMenuConfigXml = new File(solutionDefinition.getSolutionResourceDir(), MAIN_MENU_CONFIG_FILE);
				} else {
					LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
					LayerDefination layerDefination = definationManager.getLayer("ent");
					mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), MAIN_MENU_CONFIG_FILE);
				}
			}
		} else {
			// Without a solution name, the current layer decides: app, plg and ext try the files
			// of the single defined solution, then fall back to the ent layer; any other layer
			// uses its own directory.
			LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			if("app".equals(definationManager.getCurrentLayer().getLayerName())) {
				List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
				// Only a single defined solution is used. With zero or several solutions,
				// mainMenuConfigXml stays null and the ent layer file is used.
				if(solutionDefinitions.size() == 1) {
					mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), MAIN_MENU_CONFIG_FILE);
				}
				
				if(mainMenuConfigXml == null || (!mainMenuConfigXml.exists())) {
					LayerDefination layerDefination = definationManager.getLayer("ent");
					mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), MAIN_MENU_CONFIG_FILE);
				}
			} else if("plg".equals(definationManager.getCurrentLayer().getLayerName())) {
				List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
				if(solutionDefinitions.size() == 1) {
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionDefinitions.get(0).getSolutionName());
					// The plugin file is tried only when that solution has exactly one plugin;
					// otherwise the solution's own file is tried next.
					if(solutionPlugins.size() == 1) {
						mainMenuConfigXml = new File(solutionPlugins.get(0).getPluginResourceDir(), MAIN_MENU_CONFIG_FILE);
					}
					
					if(mainMenuConfigXml == null || (!mainMenuConfigXml.exists())) {
						mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), MAIN_MENU_CONFIG_FILE);
					}
				}
				
				if(mainMenuConfigXml == null || (!mainMenuConfigXml.exists())) {
					LayerDefination layerDefination = definationManager.getLayer("ent");
					mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), MAIN_MENU_CONFIG_FILE);
				}
			} else if("ext".equals(definationManager.getCurrentLayer().getLayerName())) {
				List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
				if(solutionDefinitions.size() == 1) {
					SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionDefinitions.get(0).getSolutionName());
					// A null extension leaves the path null, so the check below falls back to the
					// solution directory.
					if (solutionExtension != null) {
						mainMenuConfigXml = new File(solutionExtension.getExtensionResourceDir(), MAIN_MENU_CONFIG_FILE);
					}
					
					if(mainMenuConfigXml == null || (!mainMenuConfigXml.exists())) {
						mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), MAIN_MENU_CONFIG_FILE);
					}
				}
				
				if(mainMenuConfigXml == null || (!mainMenuConfigXml.exists())) {
					LayerDefination layerDefination = definationManager.getLayer("ent");
					mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), MAIN_MENU_CONFIG_FILE);
				}
			} else {
				LayerDefination layerDefination = definationManager.getCurrentLayer();
				mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), MAIN_MENU_CONFIG_FILE);
			}
		}
		
		// The list is final because the anonymous comparator captures it.
		final List<String> menuOrders = new ArrayList<>();
		// If no file is found, the list stays empty, every menu counts as unconfigured, and the
		// sort becomes pure name order.
		if(mainMenuConfigXml != null && mainMenuConfigXml.exists()) {
			Element mainMenuConfigurationElement = FileUtils.readFileToDocument(mainMenuConfigXml).getRootElement();
			
			// The text of each menuId property, in document order, gives that menu id's rank. If
			// an id appears twice, indexOf uses its first position.
			List<Element> menuIdPropertys = mainMenuConfigurationElement.selectNodes("./menu-configuration/property[@name='menuId']");
			for(Element menuIdProperty : menuIdPropertys) {
				menuOrders.add(menuIdProperty.getTextTrim());
			}
		}
		
		// Configured menus are ranked by id position, and unconfigured ones follow sorted by name.
		// For example, with orders ["m.Sales","m.Stock"] and two unlisted menus named Zeta and
		// Alpha, the result is m.Sales, m.Stock, Alpha, Zeta.
		Collections.sort(menus, new Comparator<GOT_Menu>() {
			@Override
			public int compare(GOT_Menu o1, GOT_Menu o2) {
				int o1Index = menuOrders.indexOf(o1.getId());
				int o2Index = menuOrders.indexOf(o2.getId());
				if(o1Index == -1 && o2Index == -1) { //两个都未配置顺序，则按名称排序
					if(o1.getName().equals(o2.getName())) {  // 两个名称相等
						return 0;
					}
					return o1.getName().compareTo(o2.getName());
				}
				if(o1Index == -1) { //第一个菜单未配置顺序
					return 1;
				} else if(o2Index == -1) { //第二个菜单未配置顺序
					return -1;
				}
				
				// Both indexes are non-negative list positions here, so the subtraction cannot
				// overflow.
				return o1Index - o2Index;
			}
		});
	}

	/**
	 * Returns null when the property is missing, and otherwise the text of its Value child.
	 */
	private static String getPropertyValue(Element element, String propertyName) {

		Element property = getProperty(element, propertyName);
		if (property == null) {
			return null;
		}
		return property.elementText("Value");
	}

	private static Element getProperty(Element element, String propertyName) {
		if (element == null || propertyName == null) {
			return null;
		}

		// The path is relative to the element and matches a Property under a direct Properties
		// child whose Name text equals propertyName; selectSingleNode returns the first match or
		// null.
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		return (Element) element.selectSingleNode(xpath);
	}

}
