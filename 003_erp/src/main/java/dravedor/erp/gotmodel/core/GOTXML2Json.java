/*
 * Recursively turns a dom4j element tree into order-keeping fastjson objects. Each public entry
 * point delegates to element2Json, which copies the attributes and then walks the children. A
 * Properties child goes to properties2Json; every other child recurses with the current object as
 * its parent, which appends it to the parent's Items. Each call returns the object for the element
 * it was given.
 */
package dravedor.erp.gotmodel.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 将GOT实体的XML转换为客户端使用的JSON。
 * 每个XML元素转换为一个JSON对象：
 * <ul>
 * <li>"Element"：元素名，如Enum、EnumItem、MenuSub</li>
 * <li>元素的每个属性：同名键，如id、name、type、version</li>
 * <li>"Properties"：按属性名(Name)组织，值为{"V":Value的文本, 以及Property元素的属性(refentityid、refinnerid…)}</li>
 * <li>"Items"：其它子元素按文档顺序转换后的数组</li>
 * <li>"Text"：没有子元素的元素的文本(非空时)</li>
 * </ul>
 * 例：&lt;MenuItem id="50000001" name="CustList"&gt;&lt;Properties&gt;&lt;Property&gt;&lt;Name&gt;Label&lt;/Name&gt;&lt;Value&gt;客户&lt;/Value&gt;…
 * 转换为 {"Element":"MenuItem","id":"50000001","name":"CustList","Properties":{"Label":{"V":"客户"},…}}
 */
public class GOTXML2Json {

	/**
	 * All the typed entry points produce identical output and differ only in name.
	 */
	public static JSONObject EnumXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject StringDataTypeXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject ComponentDataTypeXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject DataTypeXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject TableXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject FormXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject MenuItemXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	public static JSONObject MenuXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	/**
	 * 主菜单：&lt;Menu name="MainMenu"&gt;下按顺序包含各菜单，菜单中的MenuRefMenuItem已替换为MenuItem
	 */
	public static JSONObject MainMenuXml2Json(Element element, JSONObject parentJson) {
		return element2Json(element, parentJson);
	}

	/**
	 * @param parentJson 不为null时，结果追加到其"Items"数组
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject element2Json(Element element, JSONObject parentJson) {
		// The true flag keeps insertion order, so Element comes first, then the attributes, and
		// Items follow document order.
		JSONObject json = new JSONObject(true);
		json.put("Element", element.getName());

		for (Attribute attribute : (List<Attribute>) element.attributes()) {
			// An attribute named Element overwrites the element name; Properties, Items or Text
			// keys written later overwrite attributes of the same name.
			json.put(attribute.getName(), attribute.getValue());
		}

		List<Element> children = element.elements();
		for (Element child : children) {
			// With several Properties children, the last one replaces the earlier ones.
			if ("Properties".equals(child.getName())) {
				json.put("Properties", properties2Json(child));
			} else {
				element2Json(child, json);
			}
		}

		// Only leaf elements get Text; whitespace-only text is skipped, but non-blank text is
		// stored untrimmed.
		if (children.isEmpty() && element.getTextTrim().length() > 0) {
			json.put("Text", element.getText());
		}

		if (parentJson != null) {
			// Items is created only when the first child arrives, so an element with no such
			// children has no Items key at all.
			JSONArray items = parentJson.getJSONArray("Items");
			if (items == null) {
				items = new JSONArray();
				parentJson.put("Items", items);
			}
			items.add(json);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject properties2Json(Element properties) {
		JSONObject json = new JSONObject(true);
		for (Element property : (List<Element>) properties.elements("Property")) {
			JSONObject propertyJson = new JSONObject(true);
			// dom4j's elementText gives null when there is no Value child, so V is then null.
			propertyJson.put("V", property.elementText("Value"));
			for (Attribute attribute : (List<Attribute>) property.attributes()) {
				propertyJson.put(attribute.getName(), attribute.getValue());
			}
			// Properties sharing the same Name text keep only the last one.
			json.put(property.elementText("Name"), propertyJson);
		}
		return json;
	}
}
