/*
 * Holds one named, string-valued property of a model node, which may also point at another entity
 * or at an inner element such as a form data source; ButtonDefinitionBuilder.setDataSource fills
 * innerId with the data source's id after it sets the value.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.Objects;

public class GOTProperty {
	private String name;

	private String value;
	private String refEntityId; // 可选，引用(reference)的GOT的EntityId
	private String refInnerId; // 可选，引用(reference)的GOT内部的InnerId

	private String innerId;
	
	/**
	 * The name must not be null because InnerNodeDefinition.getProperty calls getName().equals on
	 * every property; the value may be null.
	 */
	public GOTProperty(String name, String value) {
		Objects.requireNonNull(name, "Property属性name不允许为空");
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRefEntitytId() {
		return refEntityId;
	}

	public void setRefEntitytId(String refEntitytId) {
		this.refEntityId = refEntitytId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	public String getInnerId() {
		return innerId;
	}

	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	@Override
	public String toString() {
		return "FormItemProperty [name=" + name + ", value=" + value + ", refEntitytId=" + refEntityId
				+ ", refInnerId=" + refInnerId + ", innerId=" + innerId + "]";
	}

}
