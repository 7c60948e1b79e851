/*
 * Argument for openURL; its single constructor takes the URL to open.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * openURL命令的参数
 */
public class OpenURLArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;

	public OpenURLArg(String url) {
		this.url = url;
	}
}
