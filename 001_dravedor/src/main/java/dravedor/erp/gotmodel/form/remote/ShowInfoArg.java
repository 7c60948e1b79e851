/*
 * Argument for showInfo: a title and the information text to display.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * showInfo命令的参数
 */
public class ShowInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String info;
}
