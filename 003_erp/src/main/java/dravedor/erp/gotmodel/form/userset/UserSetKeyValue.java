/*
 * Plain serializable pair; the no-argument constructor lets a deserializer create it and fill in
 * the public fields.
 */
package dravedor.erp.gotmodel.form.userset;

import java.io.Serializable;

/**
 * 用户设置：名称及其XML内容
 */
public class UserSetKeyValue implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String xml;

	public UserSetKeyValue() {
	}
}
