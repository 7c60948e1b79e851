/*
 * Collects editor styles by name. setStyle returns this for chaining, and setting the same name
 * twice keeps the last value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 编辑器样式(bindEditorStyle)，样式名称 => 值
 */
public class EditorStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String,Object> map;
	
	public EditorStyle() {
		map = new HashMap<String,Object>();
	}
	
	public EditorStyle setStyle(String styleName,Object value) {
		map.put(styleName, value);
		return this;
	}
}
