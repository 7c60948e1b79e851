package dravedor.erp.gotmodel.report;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds the condition XML that DravedorReport.init reads.
 */
public class DravedorReportHelper {

	/**
	 * Defaults to PDF only. The empty ReportFields child is added so init can find it.
	 */
	public static Element getEmptyReport(String name) {
		Element c = DocumentHelper.createElement("Report");
		
		c.addAttribute("name", name);
		c.addAttribute("PDF", "true");
		c.addAttribute("Excel", "false");
		c.addAttribute("Html", "false");
		
		c.addElement("ReportFields");
		c.addElement("ReportQueries");
		
		return c;
	}

	/**
	 * report must already hold a ReportFields child. init later resolves type through
	 * DravedorDataType.getEnum and casts value to it.
	 */
	public static void addReportField(Element report, String fieldName,
			String fieldType, String fieldValue) {
		
		Element rfs = report.element("ReportFields");
		
		Element rf = rfs.addElement("ReportField");
		
		rf.addAttribute("name", fieldName);
		rf.addAttribute("type", fieldType);
		rf.addAttribute("value", fieldValue);
	}

	public static void addReportQuery(Element report, String name, Element query) {
		Element rqs = report.element("ReportQueries");
		
		Element rq = rqs.addElement("ReportQuery");
		rq.addAttribute("name", name);
		
		rq.elements().add(query);
	}
	
}
