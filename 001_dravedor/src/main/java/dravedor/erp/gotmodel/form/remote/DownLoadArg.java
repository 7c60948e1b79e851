/*
 * Serializable argument type for fileDownload; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * fileDownload命令的参数
 */
public class DownLoadArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
