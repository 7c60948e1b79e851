/*
 * Carries a report id and its query parameter rows to listeners, with the id also used as the
 * event source.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PrintReportEvent extends ApplicationEvent {

	private String reportId;

	/**
	 * Set here so the list is never null, even when the constructor receives null.
	 */
	private List<Map<String, Object>> reportQueryParameter = new ArrayList<Map<String, Object>>();

	public PrintReportEvent(String reportId, List<Map<String, Object>> reportQueryParameter) {
		super(reportId);
		this.reportId = reportId;

		// Copies the caller's rows into this event's own list, so later changes to the caller's
		// list don't show up here. The maps themselves are shared.
		if (reportQueryParameter != null)
			this.reportQueryParameter.addAll(reportQueryParameter);
	}

	public String getReportId() {
		return this.reportId;
	}

	/**
	 * 获取查询参数
	 */
	public List<Map<String, Object>> getReportQueryParameter() {
		// Adding or removing rows through this view throws UnsupportedOperationException, but the
		// maps inside can still be changed.
		return Collections.unmodifiableList(reportQueryParameter);
	}
}
