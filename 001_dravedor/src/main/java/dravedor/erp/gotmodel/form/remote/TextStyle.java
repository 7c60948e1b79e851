/*
 * Collects text styles by name. setStyle returns this for chaining, and a repeated name keeps the
 * last value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 文本样式(setTextStyle)，样式名称 => 值
 */
public class TextStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String,Object> map;
	
	public TextStyle() {
		map = new HashMap<String,Object>();
	}
	
	public TextStyle setStyle(String styleName,Object value) {
		map.put(styleName, value);
		return this;
	}
}
