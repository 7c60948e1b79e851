/*
 * Serializable argument type for setRecordConditionTask; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * setRecordConditionTask命令的参数
 */
public class RecordConditionTask implements Serializable {
	private static final long serialVersionUID = 1L;
}
