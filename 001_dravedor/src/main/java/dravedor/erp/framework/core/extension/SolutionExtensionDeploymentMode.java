package dravedor.erp.framework.core.extension;

/**
 * 方案扩展部署模式
 */
public enum SolutionExtensionDeploymentMode {
	Package, // 物理文件包
	Source   // 源码
}
