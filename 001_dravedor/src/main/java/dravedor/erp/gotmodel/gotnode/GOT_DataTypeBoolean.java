/*
 * A data type entity that always reports TypeBoolean. Its display style is looked up through the
 * extends chain, and clearing the style resets the true and false texts to "1" and "0".
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeBoolean extends GOT_DataType {

	protected String displayStyle = null;

	private String textTrue;
	private String textFalse;

	/**
	 * Only a null style sets the texts; a non-null style leaves textTrue and textFalse as they
	 * were.
	 */
	public void setDisplayStyle(String displayStyle) {
		this.displayStyle = displayStyle;
		if (displayStyle == null) {
			textTrue = "1";
			textFalse = "0";
		}
	}

	public String getTextTrue() {
		return textTrue;
	}

	public String getTextFalse() {
		return textFalse;
	}

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeBoolean;
	}

	public String getDisplayStyle() {
		if (displayStyle != null) {
			return displayStyle;
		}
		// The cast assumes the extended entity is also a boolean type, and throws
		// ClassCastException otherwise. When no style is set anywhere in the chain, the result is
		// "".
		GOT_DataTypeBoolean extendsEntity = (GOT_DataTypeBoolean)getExtendsEntity();
		if(extendsEntity != null) {
			return extendsEntity.getDisplayStyle();
		}
		return "";
	}

}
