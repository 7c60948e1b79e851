/*
 * Maps each data type name written in GOT models to an enum constant; getEnum does a linear scan
 * over values(), comparing the stored value exactly and case-sensitively.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * 数据类型。value为GOT模型中type属性的写法，如String、Long、Decimal。
 */
public enum DravedorDataType {

	TypeNone("None"),
	TypeString("String"),
	TypeLong("Long"),
	TypeDecimal("Decimal"),
	TypeDate("Date"),
	TypeTime("Time"),
	TypeDateTime("DateTime"),
	TypeBlob("Blob"),
	TypeClob("Clob"),
	TypeBoolean("Boolean"),
	TypeEnum("Enum"),
	TypeComponent("Component"),
	;

	private final String value;

	private DravedorDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 根据value取数据类型，如"Decimal"得到TypeDecimal；没有对应的值时返回TypeNone
	 */
	public static DravedorDataType getEnum(String value) {
		for (DravedorDataType dataType : values()) {
			if (dataType.value.equals(value)) {
				return dataType;
			}
		}
		// Unknown names, and null, fall through to TypeNone.
		return TypeNone;
	}
}
