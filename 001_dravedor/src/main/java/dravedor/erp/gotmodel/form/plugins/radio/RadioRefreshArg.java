/*
 * Carries one radio refresh operation: opr holds SET_DATA or SELECT_ITEM, unchecked, and arg holds
 * its untyped payload.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

public class RadioRefreshArg implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String opr;
	public Object arg;
	public int rowsOrColumns;
	
	public static final String SET_DATA = "SET_DATA";
	public static final String SELECT_ITEM = "SELECT_ITEM";
}
