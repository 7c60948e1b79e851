/*
 * Turns dom4j XML elements into instances of a GOT_Entity subclass and gives subclasses helpers
 * for reading the element's named properties. The constructor finds the concrete entity class
 * once, and parser then creates and fills one instance per element. Most helpers call getProperty,
 * which finds a Properties/Property child by its Name. They then read that child's Value text or
 * one of its refentityid, refinnerid or innerid attributes. Blank or absent values become -1, an
 * Empty enum constant, false, null or a caller's default, depending on the helper.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class Dom4jParserBase<T extends GOT_Entity> implements Dom4jParser<T> {

	/**
	 * Attribute names read from a matched Property element, not from the node element itself.
	 */
	private static final String ATTRIBUTE_REF_ENTITYID = "refentityid";
	private static final String ATTRIBUTE_REF_INNERID = "refinnerid";
	private static final String ATTRIBUTE_INNERID = "innerid";

	/**
	 * Resolved once per parser instance; used to instantiate a fresh entity for every parsed
	 * element.
	 */
	private Class<T> entityClass;

	@SuppressWarnings("unchecked")
	public Dom4jParserBase() {
		// Reads T from the generic superclass, so a subclass must extend this class directly with
		// a concrete type argument, e.g. FooParser extends Dom4jParserBase<Foo>; otherwise the
		// cast to ParameterizedType fails with ClassCastException.
		entityClass = (Class<T>) ((ParameterizedType) this.getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	private T newGOTEntity(Element nodeElement) {
		try {
			// Needs an accessible no-argument constructor on the entity class; reflective failures
			// are wrapped below.
			T entity = (T) entityClass.newInstance();
			entity.id = getIdAttribute(nodeElement);
			entity.name = getNameAttribute(nodeElement);
			// A missing or non-numeric version attribute makes Integer.parseInt throw
			// NumberFormatException, which is not caught here and so is not wrapped in
			// ERPException.
			entity.version = Integer.parseInt(nodeElement
					.attributeValue("version"));
			entity.createdLayer = nodeElement.attributeValue("createdLayer");
			entity.modifiedLayer = nodeElement.attributeValue("modifiedLayer");
			// Keeps the whole element, children included, serialized as XML text on the entity.
			entity.xmlText = nodeElement.asXML();

			return entity;

		} catch (InstantiationException | IllegalAccessException e) {
			// The message reads "error constructing %s instance", filled with the entity's simple
			// class name.
			throw new ERPException(String.format("构造%s实例对象错误",
					entityClass.getSimpleName()), e);
		}
	}

	@Override
	public T parser(Element nodeElement) {
		return newGOTEntity(nodeElement);
	}

	/**
	 * Protected so subclasses can take id and name from elsewhere; newGOTEntity and
	 * setInnerAttributes both go through these.
	 */
	protected String getIdAttribute(Element nodeElement) {
		return nodeElement.attributeValue("id");
	}

	protected String getNameAttribute(Element nodeElement) {
		return nodeElement.attributeValue("name");
	}

	protected String getTypeAttribute(Element nodeElement) {
		return nodeElement.attributeValue("type");
	}

	protected int getVersionAttribute(Element nodeElement) {
		return Integer.parseInt(nodeElement.attributeValue("version"));
	}

	/**
	 * 确认是否有扩展属性
	 * 
	 * @param nodeElement
	 * @return
	 */
	protected boolean hasExtends(Element nodeElement) {
		// True only when an Extends property exists and carries a refentityid attribute; a Value
		// alone does not count.
		Element extendsProperty = getProperty(nodeElement, "Extends");
		if (extendsProperty != null) {
			if (extendsProperty.attribute(ATTRIBUTE_REF_ENTITYID) != null)
				return true;
			else
				return false;

		} else {
			return false;
		}
	}

	/**
	 * 返回扩展属性的引用的实体的id
	 * 
	 * @param nodeElement
	 * @return
	 */
	protected String getExtendsRefEntityId(Element nodeElement) {
		return getPropertyRefEntityId(nodeElement, "Extends");
	}

	protected String getLabelProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "Label");
	}

	protected String getHelpTextProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "HelpText");
	}

	protected int getDisplayLengthProperty(Element nodeElement) {
		String value = getPropertyValue(nodeElement, "DisplayLength");
		// For example a Value of "20" gives 20, while an absent property, absent Value or
		// whitespace-only text gives -1; non-numeric text throws NumberFormatException.
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}

	protected int getDisplayHeightProperty(Element nodeElement) {
		String value = getPropertyValue(nodeElement, "DisplayHeight");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}

	protected int getDisplayDecimalsProperty(Element nodeElement) {
		// When the node extends another entity, -1 is returned without reading the node's own
		// DisplayDecimals value; StringSize and NumOfDecimals below follow the same rule.
		if (hasExtends(nodeElement))
			return -1;

		String value = getPropertyValue(nodeElement, "DisplayDecimals");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}

	protected String getDisplayStyleProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "DisplayStyle");
	}

	protected int getStringSizeProperty(Element nodeElement) {
		if (hasExtends(nodeElement))
			return -1;

		String value = getPropertyValue(nodeElement, "StringSize");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}

	protected int getNumOfDecimalsProperty(Element nodeElement) {
		if (hasExtends(nodeElement))
			return -1;

		String value = getPropertyValue(nodeElement, "NumOfDecimals");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}

	protected GOT_Property_Boolean getShowZeroProperty(Element nodeElement) {
		return getBooleanProperty(nodeElement, "ShowZero");
	}

	protected GOT_Property_Boolean getThousandSeperatorProperty(
			Element nodeElement) {
		return getBooleanProperty(nodeElement, "ThousandSeperator");
	}

	protected GOT_Property_RoundOff getRoundOfPropertyf(Element nodeElement) {
		String roundOffText = getPropertyValue(nodeElement, "RoundOff");
		if (StringUtils.isBlank(roundOffText)) {
			return GOT_Property_RoundOff.Empty;
		} else {
			// Enum.valueOf is case-sensitive and throws IllegalArgumentException when the text
			// names no constant.
			return GOT_Property_RoundOff.valueOf(roundOffText);
		}
	}

	protected String getRegularProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "Regular");
	}

	protected String getDefaultProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "Default");
	}

	protected GOT_Property_Trim getTrimProperty(Element nodeElement) {
		String trimText = getPropertyValue(nodeElement, "Trim");
		if (StringUtils.isNotBlank(trimText)) {
			// Same pattern as RoundOff: blank maps to Empty, other text must exactly match a
			// constant name.
			return GOT_Property_Trim.valueOf(trimText);
		} else {
			return GOT_Property_Trim.Empty;
		}
	}

	protected GOT_Property_ChangeCase getChangeCaseProperty(Element nodeElement) {
		String text = getPropertyValue(nodeElement, "ChangeCase");
		if (StringUtils.isNotBlank(text)) {
			return GOT_Property_ChangeCase.valueOf(text);
		} else {
			return GOT_Property_ChangeCase.Empty;
		}
	}

	protected String getNotNullProperty(Element nodeElement) {
		return getPropertyValue(nodeElement, "NotNull");
	}

	protected GOT_Property_Boolean getNotNullPropertyEnum(Element nodeElement) {
		String notnullText = getNotNullProperty(nodeElement);
		if (StringUtils.isNotBlank(notnullText)) {
			// Boolean.parseBoolean accepts "true" in any case, so "TRUE" gives True and any other
			// non-blank text such as "yes" gives False.
			return Boolean.parseBoolean(notnullText) ? GOT_Property_Boolean.True
					: GOT_Property_Boolean.False;
		} else {
			return GOT_Property_Boolean.Empty;
		}
	}

	protected String getFormLookupRefEnttiyId(Element nodeElement) {
		return getPropertyRefEntityId(nodeElement, "FormLookup");
	}

	protected GOT_Property_Layout getLayoutProperty(Element nodeElement) {
		// The Layout value goes to valueOf with no blank check, so an absent property or absent
		// Value reaches valueOf as null.
		return GOT_Property_Layout.valueOf(getPropertyValue(nodeElement,
				"Layout"));
	}

	/**
	 * 得到Field属性的refinnerid的值。
	 * 
	 * @param nodeElement
	 * @return
	 */
	protected String getFieldRefInnerId(Element nodeElement) {
		return getPropertyRefInnerid(nodeElement, "Field");
	}

	protected GOT_Property_Boolean getBooleanProperty(Element nodeElement,
			String propertyName) {
		String valueText = getPropertyValue(nodeElement, propertyName);
		// Three-state result: Empty when the property is absent or blank, so callers can tell "not
		// set" from an explicit False.
		if (StringUtils.isNotBlank(valueText)) {
			return Boolean.parseBoolean(valueText) ? GOT_Property_Boolean.True
					: GOT_Property_Boolean.False;
		} else {
			return GOT_Property_Boolean.Empty;
		}
	}

	/**
	 * 读取属性的引用的实体Id。
	 * 
	 * @param nodeElement
	 * @param propertyName
	 * @return
	 */
	protected String getPropertyRefEntityId(Element nodeElement,
			String propertyName) {
		Element property = getProperty(nodeElement, propertyName);

		// Checking the attribute first makes an absent refentityid return null, the same as an
		// absent property.
		if (property != null
				&& property.attribute(ATTRIBUTE_REF_ENTITYID) != null) {
			return property.attributeValue(ATTRIBUTE_REF_ENTITYID);
		} else {
			return null;
		}
	}

	protected boolean hasPropertyRefInnerId(Element nodeElement,
			String propertyName) {
		Element property = getProperty(nodeElement, propertyName);

		if (property != null
				&& property.attribute(ATTRIBUTE_REF_INNERID) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读取属性的引用的Id
	 * 
	 * @param nodeElement
	 * @param propertyName
	 * @return
	 */
	protected String getPropertyRefInnerid(Element nodeElement,
			String propertyName) {
		Element property = getProperty(nodeElement, propertyName);

		if (property != null
				&& property.attribute(ATTRIBUTE_REF_INNERID) != null) {
			return property.attributeValue(ATTRIBUTE_REF_INNERID);
		} else {
			return null;
		}
	}

	/**
	 * 读取属性的innerid
	 * 
	 * @param nodeElement
	 * @param propertyName
	 * @return
	 */
	protected String getPropertyInnerId(Element nodeElement, String propertyName) {
		Element property = getProperty(nodeElement, propertyName);

		if (property != null && property.attribute(ATTRIBUTE_INNERID) != null) {
			return property.attributeValue(ATTRIBUTE_INNERID);
		} else {
			return null;
		}
	}

	protected boolean getPropertyBooleanValue(Element nodeElement,
			String propertyName) {
		String value = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(value)) {
			// Two-state variant of getBooleanProperty: absent or blank yields false.
			return Boolean.parseBoolean(value);
		} else {
			return false;
		}
	}

	protected int getPropertyIntValue(Element nodeElement, String propertyName) {
		String value = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		} else {
			// -1 is the "not set" marker shared by all int readers here.
			return -1;
		}
	}

	/**
	 * 读取枚举属性：空值取默认值，否则须与枚举常量名完全一致
	 * 
	 * @param nodeElement
	 * @param propertyName
	 * @param enumClass
	 * @param defaultValue
	 * @return
	 */
	protected <E extends Enum<E>> E getEnumProperty(Element nodeElement,
			String propertyName, Class<E> enumClass, E defaultValue) {
		String text = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isBlank(text)) {
			return defaultValue;
		}
		// Only a blank value falls back to defaultValue; unmatched text throws
		// IllegalArgumentException instead.
		return Enum.valueOf(enumClass, text);
	}

	/**
	 * 设置内部节点的id、name、createdLayer、modifiedLayer
	 * 
	 * @param node
	 * @param nodeElement
	 */
	protected void setInnerAttributes(GOT_Inner node, Element nodeElement) {
		// Unlike newGOTEntity, version and xmlText are not set here.
		node.id = getIdAttribute(nodeElement);
		node.name = getNameAttribute(nodeElement);
		node.createdLayer = nodeElement.attributeValue("createdLayer");
		node.modifiedLayer = nodeElement.attributeValue("modifiedLayer");
	}

	protected String getPropertyValue(Element nodeElement, String propertyName) {
		Element property = getProperty(nodeElement, propertyName);
		if (property != null) {
			// elementText returns null when there is no Value child, which the isNotBlank and
			// isBlank checks in callers treat as unset.
			return property.elementText("Value");
		} else {
			return null;
		}
	}

	private Element getProperty(Element nodeElement, String propertyName) {
		// The name is placed inside single quotes in the XPath, e.g. "Label" gives
		// Properties/Property[Name='Label'], matched relative to nodeElement.
		String xpath = String.format("Properties/Property[Name='%s']",
				propertyName);
		// selectSingleNode returns only the first match in document order, so a duplicate Property
		// with the same Name is ignored; no match returns null.
		return (Element) nodeElement.selectSingleNode(xpath);
	}
}
