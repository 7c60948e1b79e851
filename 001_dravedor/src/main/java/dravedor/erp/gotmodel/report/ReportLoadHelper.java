package dravedor.erp.gotmodel.report;

/**
 * 报表加载帮助类
 */
public class ReportLoadHelper {

}
