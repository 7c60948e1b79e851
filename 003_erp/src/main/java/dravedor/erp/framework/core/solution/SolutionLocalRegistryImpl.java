package dravedor.erp.framework.core.solution;

/**
 * 本地方案注册表
 */
public class SolutionLocalRegistryImpl implements SolutionRegistry {
}
