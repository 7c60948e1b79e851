package dravedor.erp.framework.core.solution;

/**
 * 方案部署模式
 */
public enum SolutionDeploymentMode {
	Package, // 方案包（.app）
	Source   // 源码目录
}
