package dravedor.erp.framework.configuration;

/**
 * 配置模式。
 */
public enum ConfigurationMode {
	/** 只读 */
	ReadOnly,
	/** 可编辑 */
	Editable
}
