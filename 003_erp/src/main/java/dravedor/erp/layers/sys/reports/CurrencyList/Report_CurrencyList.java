/*
 * Builds the data for the currency-list report: every Currency row, ordered by code, becomes one
 * report record with Code and Name fields in result.records.
 */
package dravedor.erp.layers.sys.reports.CurrencyList;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.report.DravedorReport;
import dravedor.erp.gotmodel.report.DravedorReportRecord;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.layers.sys.tables.Currency;

/**
 * sys层CurrencyList报表（73000002）的类：全部币种按代码排列。模板为jxls模板CurrencyList.xlsx。
 */
public class Report_CurrencyList extends DravedorReport {

	@Override
	protected void fetch(CommandArg objCmdArg) {
		// The HQL query does the ordering, so the records go to the template already sorted.
		for (Currency currency : DAOHelper.getRecordList(Currency.class, "FROM Currency t ORDER BY t.Code")) {
			DravedorReportRecord record = new DravedorReportRecord();
			record.fields.put("Code", currency.getCode());
			record.fields.put("Name", currency.getName());
			result.records.add(record);
		}
	}
}
