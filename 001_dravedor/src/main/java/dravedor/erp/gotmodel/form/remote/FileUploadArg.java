/*
 * Argument for fileUpload. Every constructor sets url, only the three-argument one sets title and
 * info, and callBack is set only by direct assignment.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * fileUpload命令的参数：上传地址、上传窗口的标题及提示信息，以及上传完成后回调的Form方法
 */
public class FileUploadArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;
	public String title;
	public String info;
	public String callBack;

	public FileUploadArg(String url) {
		this.url = url;
	}

	public FileUploadArg(String url, String title, String info) {
		this.url = url;
		this.title = title;
		this.info = info;
	}
}
