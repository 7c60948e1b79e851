/*
 * Collects row styles by name. setStyle returns this for chaining, and a repeated name keeps the
 * last value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据行样式(bindRowStyle)，样式名称 => 值
 */
public class RowStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String,Object> map;
	
	public RowStyle() {
		map = new HashMap<String,Object>();
	}
	
	public RowStyle setStyle(String styleName,Object value) {
		map.put(styleName, value);
		return this;
	}
}
