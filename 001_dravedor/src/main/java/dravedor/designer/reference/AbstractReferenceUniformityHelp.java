/*
 * Base for reference consistency checks: subclasses produce lists of ReferenceUniformityResult,
 * and hasReferenceCorrect gives the verdict for one referring property as a code from 0 to 4. The
 * checks run in a fixed order and return at the first problem, so a type mismatch hides a name or
 * size mismatch on the same property.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 引用一致性检查：一个引用属性（带refentityid，引用内部元件时还带refinnerid）与其引用的实体或内部元件是否一致
 */
public abstract class AbstractReferenceUniformityHelp {

	protected AbstractReferenceUniformityHelp() {
	}

	public abstract List<ReferenceUniformityResult> referenceUniformityCheck();

	/**
	 * 检查引用方节点的引用属性与被引用节点是否一致：
	 * 1 类型不符：以实体类型命名的属性（如Table、Form、MenuItem）所引用的实体不是该类型；或继承（Extends）
	 * 的节点类型不以被引用节点的类型（其type属性，没有时为元素名）结尾，如EditorString可继承String字段；
	 * 2 值不符：属性值不是被引用节点的名称（name属性）；
	 * 3 字符串长度不符、4 小数位数不符：继承的节点与被引用节点都定义了StringSize（NumOfDecimals）且不同。
	 * 
	 * @return 0一致，1至4为上述问题
	 */
	protected int hasReferenceCorrect(Node node, Property property, Node referenceNode) {
		boolean extendsProperty = "Extends".equals(property.getName());
		if (property.getAttribute("refinnerid") == null) {
			// Only whole-entity references are type-checked here: a property named exactly like an
			// EntityType, e.g. Table, must target a node of that type.
			for (EntityType entityType : EntityType.values()) {
				if (entityType.name().equals(property.getName()) && !entityType.name().equals(referenceNode.getNodeType())) {
					return 1;
				}
			}
		}
		if (extendsProperty) {
			String nodeType = node.getAttributeValue("type");
			// Example: a node of type EditorString referencing a String element with no type
			// attribute passes, since "EditorString" ends with "String".
			String referenceType = referenceNode.getAttributeValue("type") == null ? referenceNode.getNodeType()
					: referenceNode.getAttributeValue("type");
			// A node without a type attribute skips this check.
			if (nodeType != null && !nodeType.endsWith(referenceType)) {
				return 1;
			}
		}
		String referenceName = referenceNode.getAttributeValue("name");
		// A referenced node without a name attribute skips the name check.
		if (referenceName != null && !referenceName.equals(property.getValue())) {
			return 2;
		}
		if (extendsProperty) {
			if (isDifferent(node, referenceNode, "StringSize")) {
				return 3;
			}
			if (isDifferent(node, referenceNode, "NumOfDecimals")) {
				return 4;
			}
		}
		return 0;
	}

	private boolean isDifferent(Node node, Node referenceNode, String propertyName) {
		Property nodeProperty = node.getProperty(propertyName);
		Property referenceProperty = referenceNode.getProperty(propertyName);
		// Both properties must exist and the node's value must be set; a null value on the
		// referenced side then counts as different.
		return nodeProperty != null && referenceProperty != null && nodeProperty.getValue() != null
				&& !nodeProperty.getValue().equals(referenceProperty.getValue());
	}
}
