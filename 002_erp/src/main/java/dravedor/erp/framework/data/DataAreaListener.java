/*
 * Callback pair called for each data area, receiving its name.
 */
package dravedor.erp.framework.data;

/**
 * 账套监听器：新账套创建后、以及账套初始化时（已切换到该账套并处于DravedorSession中）被调用。
 */
public interface DataAreaListener {

	void onDataAreaCreated(String dataArea);

	void onDataAreaIntialized(String dataArea);
}
