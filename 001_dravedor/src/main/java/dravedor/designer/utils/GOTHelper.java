/*
 * Treats a document's root as the entity element and builds, for any element below it, a
 * positional XPath relative to that root.
 */
package dravedor.designer.utils;

import java.util.List;

import org.dom4j.Element;

/**
 * 设计器中GOT实体元素的辅助方法
 */
public final class GOTHelper {

	private GOTHelper() {
	}

	/**
	 * 元素所在的实体元素，即其所在文档的根元素（逐级向上找到没有父元素的元素）
	 */
	public static Element getEntityElement(Element element) {
		Element entityElement = element;
		while (entityElement.getParent() != null) {
			entityElement = entityElement.getParent();
		}
		return entityElement;
	}

	/**
	 * 属性（或任一元素）相对其实体元素的XPath，各级以同名兄弟中的序号定位，如
	 * ./TableFields[1]/TableField[3]/Properties[1]/Property[1]，实体元素的selectSingleNode可再取回该元素
	 */
	@SuppressWarnings("unchecked")
	public static String getPropertyPath(Element property) {
		StringBuilder path = new StringBuilder();
		Element element = property;
		while (element.getParent() != null) {
			Element parent = element.getParent();
			List<Element> siblings = parent.elements(element.getQName());
			// Positions count only siblings with the same qualified name and start at 1, as XPath
			// does, so the third TableField child becomes TableField[3].
			path.insert(0, String.format("/%s[%d]", element.getQualifiedName(), siblings.indexOf(element) + 1));
			element = parent;
		}
		// For the root element itself the loop never runs, and the result is just ".".
		return path.insert(0, ".").toString();
	}
}
