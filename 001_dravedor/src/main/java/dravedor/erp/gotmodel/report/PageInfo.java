/*
 * One page of a paginated Jxls report. jxlsExport creates it with the total page count and a
 * 1-based page index. It then adds exactly pageSize row maps, padding the last page with blank
 * rows.
 */
package dravedor.erp.gotmodel.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageInfo {
	
	private int pageCount = 0;
	/**
	 * Starts at 1, not 0, because jxlsExport passes i+1.
	 */
	private int pageIndex = 0;
	private List<Map<String, Object>> pageData = new ArrayList<Map<String,Object>>();
	
	public PageInfo(int pageCount, int pageIndex) {
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public List<Map<String, Object>> getPageData() {
		return pageData;
	}
	public void addPageData(Map<String, Object> data) {
		this.pageData.add(data);
	}
	
	

}
