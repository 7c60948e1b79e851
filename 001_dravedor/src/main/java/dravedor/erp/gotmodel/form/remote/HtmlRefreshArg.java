/*
 * Serializable argument type for refreshPlugin; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 刷新Html插件(refreshPlugin)的参数
 */
public class HtmlRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
