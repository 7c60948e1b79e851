package dravedor.erp.gotmodel.report;

import java.util.HashMap;
import java.util.Map;

/**
 * One report row. DravedorReport reads only fields, which becomes one map row for Jasper or Jxls.
 */
public class DravedorReportRecord {

	public Map<String, Object> fields = new HashMap<String, Object>();
	public Map<String, DravedorReportResult> subResults;
	
}
