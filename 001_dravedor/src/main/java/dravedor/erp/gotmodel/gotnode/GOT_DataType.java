/*
 * Abstract base for DataType entities. Label, HelpText and DisplayLength resolve lazily along the
 * Extends chain. Each lookup goes through the GOTManager held in ObjectContainer, so these getters
 * only work once the manager is registered and its entities are loaded. The static helpers
 * findExtendsEntity, getExtendsLabel and getExtendsDisplayLength are shared with GOT_Table fields
 * so both follow the same fallback rules. getSubDataTypes and getRefTableFields answer reverse
 * questions by scanning every loaded data type or table on each call.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DataType实体基类。Label、HelpText、DisplayLength未设置时沿Extends取被继承实体的值。
 */
public abstract class GOT_DataType extends GOT_Entity {

	protected String extends_refid;// Extends
	protected String label;// Label
	protected String helpText;// HelpText
	/**
	 * -1 marks the property as unset, while 0 is a real length that stops inheritance.
	 */
	protected int displayLength;// DisplayLength，-1为未设置

	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}

	public abstract DravedorDataType getDravedorDataType();

	public boolean hasExtends() {
		return StringUtils.isNotBlank(this.extends_refid);
	}

	/**
	 * 被继承的实体：DataType，Enum类型的DataType为Enum；未继承时返回null
	 */
	public GOT_Entity getExtendsEntity() {
		return findExtendsEntity(this.extends_refid);
	}

	/**
	 * 按Extends引用的实体id取被继承的实体，id为空时返回null；表字段的Extends也由此取得
	 */
	static GOT_Entity findExtendsEntity(String extends_refid) {
		if (StringUtils.isBlank(extends_refid)) {
			return null;
		}
		// The id is looked up in the global GOTManager on every call with nothing cached, so the
		// result reflects whatever entities are currently loaded.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(this.label)) {
			return this.label;
		}
		// The fallback recurses through the parent's own getLabel. For example, if A extends B and
		// B extends C with Label "Qty", while A and B have no label, A's label is "Qty".
		return getExtendsLabel(getExtendsEntity(), this.getName());
	}

	/**
	 * Label未设置时的标签：被继承实体的标签，未继承时为name；表字段的标签也由此取得
	 */
	static String getExtendsLabel(GOT_Entity extendsEntity, String name) {
		if (extendsEntity != null) {
			// An Enum parent is handled too, because any GOT_Entity supplies getLabel.
			return extendsEntity.getLabel();
		}
		return name;
	}

	public String getHelpText() {
		if (StringUtils.isNotBlank(this.helpText)) {
			return this.helpText;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataType) {
			return ((GOT_DataType) extendsEntity).getHelpText();
		} else if (extendsEntity instanceof GOT_Enum) {
			return ((GOT_Enum) extendsEntity).getHelpText();
		}
		// Reached when neither this type nor a DataType or Enum parent supplies text, so the
		// type's own blank or null value is returned.
		return this.helpText;
	}

	public int getDisplayLength() {
		if (this.displayLength != -1) {
			return this.displayLength;
		}
		// Recursive. If A (-1) extends B (-1) extends C (20), A's display length is 20. With no
		// parent it is -1.
		return getExtendsDisplayLength(getExtendsEntity());
	}

	/**
	 * DisplayLength未设置时的长度：被继承的DataType或Enum的长度，否则为-1；表字段的长度也由此取得
	 */
	static int getExtendsDisplayLength(GOT_Entity extendsEntity) {
		if (extendsEntity instanceof GOT_DataType) {
			// A DataType parent resolves its own length the same way, so the walk continues up the
			// chain until some entity has a set value.
			return ((GOT_DataType) extendsEntity).getDisplayLength();
		} else if (extendsEntity instanceof GOT_Enum) {
			return ((GOT_Enum) extendsEntity).getDisplayLength();
		}
		return -1;
	}

	/**
	 * 子数据类型：本身、Extends链上继承本类型的数据类型、数组项引用本类型的Component数据类型
	 */
	public List<GOT_DataType> getSubDataTypes() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		List<GOT_DataType> subDataTypes = new ArrayList<>();
		// This type is always the first element, so the list is never empty.
		subDataTypes.add(this);
		for (GOT_DataType dataType : gotManager.getEntitys(GOT_DataType.class)) {
			if (dataType == this) {
				continue;
			}
			// A type counts if this type appears anywhere on its Extends chain, not only as the
			// direct parent. The else-if and break ensure each type is added at most once.
			if (dataType.isExtendsFrom(this.getId(), gotManager)) {
				subDataTypes.add(dataType);
			} else if (dataType instanceof GOT_DataTypeComponent) {
				for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_DataTypeComponent) dataType).arrayItems) {
					// A Component that does not extend this type still qualifies if any of its
					// array items references this type's id.
					if (this.getId().equals(arrayItem.refDataType_refid)) {
						subDataTypes.add(dataType);
						break;
					}
				}
			}
		}
		return subDataTypes;
	}

	/**
	 * 沿Extends链向上查找是否继承自dataTypeId
	 */
	private boolean isExtendsFrom(String dataTypeId, GOTManager gotManager) {
		GOT_DataType dataType = this;
		// The walk ends with false at a blank Extends or at a parent that is not a GOT_DataType,
		// such as an Enum or an id the manager does not return as a data type.
		while (dataType.hasExtends()) {
			if (dataType.extends_refid.equals(dataTypeId)) {
				return true;
			}
			GOT_Entity extendsEntity = gotManager.getEntity(dataType.extends_refid);
			if (!(extendsEntity instanceof GOT_DataType)) {
				return false;
			}
			dataType = (GOT_DataType) extendsEntity;
		}
		return false;
	}

	/**
	 * 所有表中Extends本数据类型的表字段
	 */
	public List<GOT_Table.TableField> getRefTableFields() {
		List<GOT_Table.TableField> refTableFields = new ArrayList<>();
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			for (GOT_Table.TableField tableField : table.getTableFields()) {
				// Only direct Extends is compared, so fields extending a subtype of this type are
				// not included.
				if (this.getId().equals(tableField.extends_refid)) {
					refTableFields.add(tableField);
				}
			}
		}
		return refTableFields;
	}
}
