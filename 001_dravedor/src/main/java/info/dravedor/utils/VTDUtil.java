/*
 * Wraps VTD-XML navigation over entity XML files and turns its checked exceptions into
 * RuntimeException. parse loads a file and puts the cursor on the root element. The element
 * helpers move that cursor in place, while the property helpers work on clones, so a caller's
 * cursor stays put. A property is found by the text of its Name child and read from its Value
 * child.
 */
package info.dravedor.utils;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * VTDNav辅助（GOT实体XML），异常转为运行时异常。
 * 属性的形式为：&lt;Properties&gt;&lt;Property refentityid="…"&gt;&lt;Name&gt;X&lt;/Name&gt;&lt;Value&gt;v&lt;/Value&gt;&lt;/Property&gt;&lt;/Properties&gt;
 */
public abstract class VTDUtil {

	/**
	 * 遍历属性的回调
	 */
	public interface IteratePropertyCallBack {
		/**
		 * name and value are the Name and Value texts, either null if that child is missing;
		 * property is a copy the callback may move freely.
		 */
		void callBack(String name, String value, VTDNav property);
	}

	/**
	 * 解析xml文件，游标在根元素
	 */
	public static VTDNav parse(File file) {
		try {
			VTDGen gen = new VTDGen();
			// The whole file is read into memory.
			gen.setDoc(FileUtils.readFileToByteArray(file));
			// false turns namespace handling off, so elements are matched by their written names.
			gen.parse(false);
			return gen.getNav();
		} catch (Exception e) {
			throw new RuntimeException(String.format("解析文件错误：%s", file), e);
		}
	}

	/**
	 * 当前元素的属性值，不存在返回null
	 */
	public static String getAttributeValue(VTDNav nav, String attributeName) {
		try {
			int index = nav.getAttrVal(attributeName);
			// -1 means the attribute is absent.
			return index == -1 ? null : nav.toString(index);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 游标移动到指定名称的第一个子元素
	 */
	public static boolean toFirstChildElement(VTDNav nav, String elementName) {
		try {
			// Returns false and leaves the cursor in place when no such child exists.
			return nav.toElement(VTDNav.FIRST_CHILD, elementName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 游标移动到指定名称的下一兄弟元素
	 */
	public static boolean toNextSiblingElement(VTDNav nav, String elementName) {
		try {
			return nav.toElement(VTDNav.NEXT_SIBLING, elementName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 游标上移level层，返回该游标
	 */
	public static VTDNav toParentElement(VTDNav nav, int level) {
		try {
			for (int i = 0; i < level; i++) {
				// Each step's return value is ignored, so a level greater than the depth stops at
				// the root.
				nav.toElement(VTDNav.PARENT);
			}
			return nav;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 当前元素属性（Properties/Property[Name=propertyName]）的Value，不存在返回null
	 */
	public static String getPropertyValue(VTDNav nav, String propertyName) {
		// Example: for Name X with Value v this returns v; an empty Value element gives an empty
		// string.
		VTDNav property = toProperty(nav, propertyName);
		return property == null ? null : getChildText(property, "Value");
	}

	/**
	 * 当前元素属性（Properties/Property[Name=propertyName]）上的特性值，属性或特性不存在返回null
	 */
	public static String getPropertyAttributeValue(VTDNav nav, String propertyName, String attributeName) {
		VTDNav property = toProperty(nav, propertyName);
		return property == null ? null : getAttributeValue(property, attributeName);
	}

	/**
	 * 依次回调当前元素的每个属性，回调的游标在Property元素上
	 */
	public static void iterateProperty(VTDNav nav, IteratePropertyCallBack callBack) {
		// Moves a clone, so nav stays on the current element.
		VTDNav property = nav.cloneNav();
		if (toFirstChildElement(property, "Properties") && toFirstChildElement(property, "Property")) {
			do {
				// Each callback gets its own clone, so moving it does not break the sibling loop.
				callBack.callBack(getChildText(property, "Name"), getChildText(property, "Value"), property.cloneNav());
			} while (toNextSiblingElement(property, "Property"));
		}
	}

	private static VTDNav toProperty(VTDNav nav, String propertyName) {
		VTDNav property = nav.cloneNav();
		// Searches only the Property children of the current element's first Properties child.
		if (toFirstChildElement(property, "Properties") && toFirstChildElement(property, "Property")) {
			do {
				// The first Property with that Name wins; a Property without a Name never matches.
				if (propertyName.equals(getChildText(property, "Name"))) {
					return property;
				}
			} while (toNextSiblingElement(property, "Property"));
		}
		return null;
	}

	/**
	 * 子元素的文本，子元素不存在返回null，没有文本返回空串
	 */
	private static String getChildText(VTDNav nav, String childName) {
		try {
			VTDNav child = nav.cloneNav();
			// Looks for the child on a clone, so nav itself does not move.
			if (!child.toElement(VTDNav.FIRST_CHILD, childName)) {
				return null;
			}
			int index = child.getText();
			// -1 means the element has no text, as in <Value/>.
			return index == -1 ? "" : child.toString(index);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
