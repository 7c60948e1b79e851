/*
 * Collects container styles by name. setStyle returns this for chaining, and setting the same name
 * twice keeps the last value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 容器样式(setContainerStyle)，样式名称 => 值
 */
public class ContainerStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String,Object> map;
	
	public ContainerStyle() {
		map = new HashMap<String,Object>();
	}
	
	public ContainerStyle setStyle(String styleName,Object value) {
		map.put(styleName, value);
		return this;
	}
}
