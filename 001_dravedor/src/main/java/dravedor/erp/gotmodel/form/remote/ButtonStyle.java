/*
 * Collects style name and value pairs in a HashMap; setStyle returns this for chaining, and a
 * repeated name replaces the earlier value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ButtonStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String,Object> map;
	
	public ButtonStyle() {
		map = new HashMap<String,Object>();
	}
	
	public ButtonStyle setStyle(String styleName,Object value) {
		map.put(styleName, value);
		return this;
	}
}
