/*
 * Serializable argument type for dimAdjustFormDataSourceField; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * dimAdjustFormDataSourceField命令的参数
 */
public class DimAdjustFormDataSourceField implements Serializable {
	private static final long serialVersionUID = 1L;
}
