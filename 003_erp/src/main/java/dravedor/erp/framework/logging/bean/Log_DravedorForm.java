/*
 * Server-side form record: all Log_Form fields plus the id of the request that produced it.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 服务端窗体操作日志（Log.logDravedorForm），对应日志数据库的表Log_DravedorForm。
 */
public class Log_DravedorForm extends Log_Form {

	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
