/*
 * Reads and writes the dom4j XML form of entity definitions. A property is a Properties/Property
 * element found by its Name child; its text lives in a Value child and its references in the
 * refentityid and refinnerid attributes, and getProperty is the lookup that every property
 * accessor uses. getEntityElement finds the enclosing entity by element name, and getPropertyPath
 * uses it to build XPath relative to that entity. The remaining helpers split dotted ids into
 * namespace and last segment, map entity types to folder paths, and ask the
 * LayeredGOTEntityManager from ObjectContainer for an entity's type.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * GOTDOM4j工具。
 * 
 */
public class GOTDom4jUtils {
	
	/***
	 * 获取属性值
	 * @param element
	 * @param Name
	 * @return null 表示属性不存在; ""表示属性存在但值为空
	 */
	public static String getPropertyValue(Element element,String Name){
		Element node = getProperty(element,Name);
		if(node==null)
			return null;
		else
		{
			// A missing Value child also returns null, so null does not tell a missing property
			// apart from one without a Value element.
			Element valueElement = node.element("Value");
			if(valueElement==null)
				return null;
			else if(valueElement.hasContent())
				return valueElement.getText();
			else
				return "";
		}
	}
	
	/**
	 * 设置属性值, 属性不存在时抛出异常
	 * @param element
	 * @param propertyName
	 * @param propertyValue 为null时不修改值
	 */
	public static void setPropertyValue(Element element, String propertyName, String propertyValue) {
		Element propertyElement = getProperty(element, propertyName);
		if(propertyElement == null) {
			// Unlike the ref-id setters, an unknown property is an error here rather than being
			// ignored.
			throw new ERPException(String.format("属性【%s】不存在", propertyName));
		}
		
		Element valueElement = propertyElement.element("Value");
		if(valueElement == null) {
			// A property without a Value child gets one, even when propertyValue is null.
			valueElement = propertyElement.addElement("Value");
		}
		
		if(propertyValue != null) {
			valueElement.setText(propertyValue);
		}
	}
	
	/**
	 * 根据property的name属性, 来查找它的真正路径
	 * 
	 * path的生成规则为: 
	 * 1. xpath从当前元素的最近实体节点开始, 不直接依赖于父节点(保证实体节点下移的时候不需要修改xpath)
	 * 2. xpath尽可能用id或name查找元素. (保证顺序改变的时候不需要修改xpath)
	 * 
	 * @param property
	 * @return
	 */
	public static String getPropertyPath(Element property) {
		// The predicate matches the Name child's text, and /.. steps back up to its Property
		// element.
		String propertyPath = 
				String.format("/Properties/Property/Name[text()='%s']/..", property.elementText("Name"));
		
		// Two levels up leads from Property through Properties to the element that owns the
		// property.
		Element node = property.getParent().getParent();
		
		
		Element entityElement = getEntityElement(node);
		// For a property Price under Table/Fields/Field name="Qty", the result is
		// ./Fields/Field[@name='Qty']/Properties/Property/Name[text()='Price']/..; when the owner
		// is the entity itself, the path starts at ./Properties.
		if(node != entityElement) {
			// 在entityNode及node之间的节点, 直接生成xpath. 不用查entityNode, 因为xpath默认从entityNode开始
			
			StringBuilder nodePathBuilder = new StringBuilder();
			
			Element currentNode = node;
			while(currentNode != entityElement) {			
				
				// An id is preferred, then a name; a step with neither matches by element name
				// alone, which resolves to the first matching sibling.
				if(currentNode.attribute("id") != null) {
					nodePathBuilder.insert(0, String.format("/%s[@id='%s']", 
							currentNode.getName(), currentNode.attributeValue("id")));
				}
				else if(currentNode.attributeValue("name") != null) {
					nodePathBuilder.insert(0, String.format("/%s[@name='%s']", 
							currentNode.getName(), currentNode.attributeValue("name")));
				}				
				else {
					nodePathBuilder.insert(0, 
							String.format("/%s", currentNode.getName()));
				}
				
				currentNode = currentNode.getParent();			
			}
			
			// 结果以./开始
			return ".".concat(nodePathBuilder.toString()).concat(propertyPath);		
		}
		else {
			// 直接以./开始			
			return ".".concat(propertyPath);		
		}

		
	}

	/**
	 * 获取属性为propertyName的property元素
	 * 
	 * @param element
	 * @param propertyName
	 * @return
	 */
	public static Element getProperty(Element element, String propertyName) {
		if(element == null) {
			return null;
		}
		
		if(StringUtils.isBlank(propertyName)) {
			return null;
		}
		
		// The XPath is relative, so only Properties directly under this element are searched, and
		// the first match is returned.
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		return (Element)element.selectSingleNode(xpath);
	}
	

	public static String getPropertyRefEntityId(Element element, String propertyName){
		Element propertyElement = getProperty(element, propertyName);
		if(propertyElement!=null){
			return propertyElement.attributeValue("refentityid");
		}
		return null;
	}
	
	public static void setPropertyRefEntityId(Element element, String propertyName, String refEntityId) {
		Element propertyElement = getProperty(element, propertyName);
		// A missing property or a blank id is ignored without any error, and the same holds for
		// setPropertyRefInnerId.
		if(propertyElement != null && StringUtils.isNotBlank(refEntityId)) {
			propertyElement.addAttribute("refentityid", refEntityId);
		}
	}
	
	public static String getPropertyRefInnerId(Element element, String propertyName){
		Element propertyElement = getProperty(element, propertyName);
		if(propertyElement!=null){
			return propertyElement.attributeValue("refinnerid");
		}
		return null;
	}
	
	public static void setPropertyRefInnerId(Element element, String propertyName, String refInnerId) {
		Element propertyElement = getProperty(element, propertyName);
		if(propertyElement != null && StringUtils.isNotBlank(refInnerId)) {
			propertyElement.addAttribute("refinnerid", refInnerId);
		}		
	}
	
	/**
	 * 获取节点的生成层次
	 * @param element
	 * @return
	 */
	public static String getCreatedLayer(Element element) {
		// Returns null when the attribute is absent, as does getModifiedLayer.
		return element.attributeValue("createdLayer");
	}
	
	/**
	 * 获取节点的修改层次
	 * @param element
	 * @return
	 */
	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}
	
	/**
	 * 是否是实体节点 (包含version属性)
	 * @param node
	 * @return true 为实体节点
	 */
	public static boolean isEntityElement(Element node) {		
		// This test uses the version attribute, unlike getEntityElement, which goes by element
		// name.
		return node.attribute("version") != null;
	}
	
	/**
	 * 获取实体节点
	 * @param node
	 * @return
	 */
	public static Element getEntityElement(Element node) {
		// Only elements named after these eight entity types count as entity elements.
		List entityTypes = Arrays.asList(
				EntityType.Enum.name(), 
				EntityType.DataType.name(), 
				EntityType.Table.name(), 
				EntityType.Form.name(),
				EntityType.MenuItem.name(),
				EntityType.Menu.name(),
				EntityType.Class.name(),
				EntityType.Report.name()
				);
		
		// The check starts with the node itself and returns null when no ancestor matches.
		while(node != null) {
			if(entityTypes.contains(node.getName())) {
				return node;
			}
			node = node.getParent();
		}
		
		return null;
	}
	
	/**
	 * 获取namespaceId
	 * @param id
	 * @return
	 */
	public static String getNamespaceById(String id) {	      
	        // The namespace is everything before the last dot, so "a.b.Item" gives "a.b"; a null
	        // id or one without a dot returns null.
	        if(id != null && id.contains(".")) {
	            return id.substring(0, id.lastIndexOf("."));
	        }
	        return null;
	}
	
	/**
	 * 获取实体Id（且不带命名空间的最后一段）
	 * @param namespaceValue
	 * @return
	 */
	public static String getSimpleValue(String namespaceValue){
		String simpleValue = namespaceValue;
		// Returns the part after the last dot, so "a.b.Item" gives "Item"; the argument must not
		// be null.
		if(namespaceValue.contains(".")){
			simpleValue = namespaceValue.substring(namespaceValue.lastIndexOf(".")+1);
		}
	    return simpleValue;
	}
	
	public static boolean isNamespaceId(String id){
		if(StringUtils.isBlank(id)){
			return false;
		}
		// An id counts as namespaced only when it is non-blank and contains a dot.
		if(id.contains(".")){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取实体类型的相对路径
	 * @param entityType
	 * @return
	 */
	public static String getEntityTypeRelativePath(EntityType entityType){
		String relativePath = "";
		
	    if(entityType == EntityType.Enum) {
	    	relativePath = "datadictionary/enums";
	    }
	    else if(entityType == EntityType.DataType) {
	    	relativePath = "datadictionary/datatypes";
	    }
	    else if(entityType == EntityType.Table) {
	    	relativePath = "datadictionary/tables";
	    }
	    else if(entityType == EntityType.Form) {
	    	relativePath = "forms";
	    }
	    else if(entityType == EntityType.MenuItem) {
	    	relativePath = "menuitems";
	    }
	    else if(entityType == EntityType.Menu) {
	    	relativePath = "menus";
	    }
	    else if(entityType == EntityType.Class) {
	    	relativePath = "classes";
	    }
	    else if(entityType == EntityType.Report) {
	    	relativePath = "reports";
	    }		
		
	    else{
	    	// Any other entity type, including null, is rejected with a WARN-level ERPException.
	    	throw new ERPException(ERPExceptionType.WARN,
					String.format("不支持的实体节点类型%s", entityType));
	    }
	    
	    return relativePath;
	}
	
	/**
	 * 获取实体的类型
	 * @param entityId
	 * @return
	 */
	public static EntityType getEntityType(String entityId){
		// The entity manager comes from ObjectContainer on each call, so it must be registered
		// before this is used.
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
	}
	
	

	

	


}
