/*
 * Normalises a dialog argument into a map with String keys. JSON text is parsed with fastjson, and
 * Map input is copied entry by entry.
 */
package dravedor.erp.gotmodel.form.dialog;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 对话框确认时客户端提交的值，转换为 对话框字段id => 值 的Map(CommandArg.getDialogFieldValue)
 */
public class DialogValues {
	private Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * @param rawArgObject
	 *            客户端提交的argObject：字段id => 值 的Map或其JSON文本，没有值时为null
	 */
	public DialogValues(Object rawArgObject) {
		if (rawArgObject == null) {
			return;
		}
		// Any value that is not a Map is parsed from its toString text. Keys pass through
		// String.valueOf, so a numeric key 1 is stored as "1".
		Map<?, ?> map = rawArgObject instanceof Map ? (Map<?, ?>) rawArgObject : JSON.parseObject(rawArgObject.toString());
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			values.put(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Returns the internal map itself, typed as Object.
	 */
	public Object getValues() {
		return values;
	}
}
