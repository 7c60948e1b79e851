/*
 * Holds what fetch produces: the parameters given to Jasper or Jxls, and the records that become
 * rows.
 */
package dravedor.erp.gotmodel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DravedorReportResult {
	
	public Map<String, Object> parameters = new HashMap<String, Object>();
	public List<DravedorReportRecord> records = new ArrayList<DravedorReportRecord>();
	
}
