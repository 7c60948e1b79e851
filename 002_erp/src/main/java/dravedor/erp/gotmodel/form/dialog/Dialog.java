/*
 * Serializable payload type with no fields; it carries no data itself.
 */
package dravedor.erp.gotmodel.form.dialog;

import java.io.Serializable;

/**
 * showDialog命令的参数
 */
public class Dialog implements Serializable {
	private static final long serialVersionUID = 1L;
}
