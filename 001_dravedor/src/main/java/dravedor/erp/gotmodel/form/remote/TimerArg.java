/*
 * Argument for createTimer. timerId names the timer, and formCmdArgObject is a string sent
 * alongside formCmd.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * createTimer命令的参数：延时delay毫秒执行Form方法formCmd，重复repeatCount次
 */
public class TimerArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String timerId;
	public long delay;
	public long repeatCount;
	public String formCmd;
	public String formCmdArgObject;
}
