/*
 * Checked exception for a failed Ant build: its message and cause come from the given throwable,
 * which must be non-null, and the captured log is kept beside them.
 */
package dravedor.gdt.ant;

/**
 * Ant构建失败，携带构建过程的完整日志供AntBuildResultDialog显示。
 */
public class AntBuildFailException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String buildLog;

	public AntBuildFailException(String buildLog, Throwable cause) {
		super(cause.getMessage(), cause);
		this.buildLog = buildLog;
	}

	public String getBuildLog() {
		return buildLog;
	}
}
