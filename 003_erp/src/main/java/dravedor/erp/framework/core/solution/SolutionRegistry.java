package dravedor.erp.framework.core.solution;

/**
 * 方案注册表。FrameworkManager以本地实现注册它；首次提交中没有调用者使用它的成员。
 */
public interface SolutionRegistry {
}
