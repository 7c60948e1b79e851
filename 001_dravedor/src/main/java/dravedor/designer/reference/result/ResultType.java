package dravedor.designer.reference.result;

/**
 * 引用一致性检查的问题类型
 */
public enum ResultType {
	/** 引用的实体类型不符 */
	ReferenceEntityTypeMismatching,
	/** 引用属性的值与被引用者的名称不符 */
	PropertyValueMismatching,
	/** 字符串长度与被引用者不符 */
	StringSizeMismatching,
	/** 小数位数与被引用者不符 */
	NumOfDecimalsMismatching,
	/** 引用的内部元件类型不符 */
	ReferenceEntityInnerNodeTypeMismatching
}
