/*
 * Builds the exchange-rate report for the currency code in the report field Currency. The code and
 * the currency's name go into the report parameters. Each rate for that code becomes a record with
 * its date, rate-type label and rate, sorted by date and then by type.
 */
package dravedor.erp.layers.sys.reports.ExchangeRateReport;

import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.report.DravedorReport;
import dravedor.erp.gotmodel.report.DravedorReportRecord;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.FieldOrderBy;
import dravedor.erp.layers.sys.tables.Currency;
import dravedor.erp.layers.sys.tables.ExchangeRate;

import java.util.Arrays;

/**
 * sys层ExchangeRateReport报表（73000001）的类：报表字段Currency所指币种的汇率，按日期、汇率类型排列。
 * 模板为Jasper模板ExchangeRateReport.jasper（源文件ExchangeRateReport.jrxml在其旁）。
 */
public class Report_ExchangeRateReport extends DravedorReport {

	@Override
	protected void fetch(CommandArg objCmdArg) {
		String code = (String) reportFields.get("Currency");
		Currency currency = DAOHelper.findRecord(Currency.class, "Code", code);
		result.parameters.put("Currency", code);
		// An unknown code does not stop the report; CurrencyName is then the empty string.
		result.parameters.put("CurrencyName", currency == null ? "" : currency.getName());

		for (ExchangeRate rate : DAOHelper.findList(ExchangeRate.class, "Currency", code,
				Arrays.asList(new FieldOrderBy("RateDate"), new FieldOrderBy("RateType")))) {
			DravedorReportRecord record = new DravedorReportRecord();
			record.fields.put("RateDate", rate.getRateDate());
			// The stored integer type is turned into its RateType enum label for display.
			record.fields.put("RateType", GOTHelper.getEnumItemLabel("RateType", rate.getRateType()));
			record.fields.put("Rate", rate.getRate());
			result.records.add(record);
		}
	}
}
