/*
 * Shared names for solution packages: archive suffixes, folder names, config files and the naming
 * rule.
 */
package dravedor.erp.framework.core.solution;

public final class SolutionConstants {
	public final static String GOT_PACKAGE_SUFFIX = ".got";
	public final static String SOLUTION_PACKAGE_SUFFIX = ".app";
	public final static String SOLUTION_MODEL_DIR_NAME = "model";
	public final static String SOLUTION_BINARY_DIR_NAME = "binary";
	public final static String SOLUTION_CONFIG_FILE = "Application.xml";
	public final static String SOLUTION_JAVA_FILE = "Application.java";

	// 方案名称的校验正则表达式
	public final static String SOLUTION_NAME_REGEX = "^[a-z][\\.a-z]*$";
}
