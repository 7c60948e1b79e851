/*
 * Serializable pair of one radio option's id and display label, both public and mutable.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

public class RadioItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public String id;
	public String label;
	
	public RadioItem(String id,String label) {
		this.id = id;
		this.label = label;
	}
}
