package dravedor.erp.framework.core.plugin;

/**
 * 方案插件部署模式
 */
public enum SolutionPluginDeploymentMode {
	Source,  // 源码目录
	Package  // 插件包（.plugin）
}
