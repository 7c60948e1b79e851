/*
 * Builds the data for filling a radio group: the constructor starts with an empty item list and
 * horizontal layout, and addItem, setLayout and setLabel return this so calls chain, as in
 * addItem("a","A").setLabel("L"); items keep insertion order and duplicate ids are not rejected.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RadioSetDataArg implements Serializable{
	private static final long serialVersionUID = 1L;
	public RadioLayout layout;
	public List<RadioItem> items;
	public String label;
	
	public RadioSetDataArg() {
		items = new ArrayList<RadioItem>();
		layout = RadioLayout.horizontal;
	}
	
	public RadioSetDataArg addItem(String id,String label) {
		items.add(new RadioItem(id,label));
		return this;
	}
	
	public RadioSetDataArg setLayout(RadioLayout layout) {
		this.layout = layout;
		return this;
	}
	
	public RadioSetDataArg setLabel(String label) {
		this.label = label;
		return this;
	}
}
