/*
 * Description of one import column: its field name and whether it is an identity field, both fixed
 * at construction.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入字段
 */
public class ImportField {
	/**字段名*/
	private final String fieldName;
	/**是否标识字段*/
	private final boolean identity;

	public ImportField(String fieldName, boolean identity) {
		this.fieldName = fieldName;
		this.identity = identity;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	/**是否标识字段*/
	public boolean getIdentity() {
		return this.identity;
	}
}
