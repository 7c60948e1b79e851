/*
 * Builds result strings for designer operations: the constant TRUE, or a "false:" or "error:"
 * prefix in front of the given message.
 */
package dravedor.designer.utils;

/**
 * 设计器操作的结果文本：成功为"true"，失败为"false:原因"，出错为"error:原因"
 */
public final class ProjectConst {

	public static final String TRUE = "true";

	private ProjectConst() {
	}

	public static String FALSE(String message) {
		return "false:" + message;
	}

	public static String ERROR(String message) {
		return "error:" + message;
	}
}
