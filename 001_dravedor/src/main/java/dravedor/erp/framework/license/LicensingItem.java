/*
 * Holds one license entry's key, display text and value, all set only in the constructor; key and
 * value have getters.
 */
package dravedor.erp.framework.license;

/**
 * License中的一个条目：条目元素名、display属性和文本值。
 */
public class LicensingItem {

	private String key;
	private String display;
	private String value;

	public LicensingItem(String key, String display, String value) {
		this.key = key;
		this.display = display;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
