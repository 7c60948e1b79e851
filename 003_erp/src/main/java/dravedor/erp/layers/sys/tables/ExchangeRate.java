/*
 * Record class for the ExchangeRate table: a currency code, rate type, date and rate per row.
 * Queries name these properties by string, so renames must follow there.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * sys层ExchangeRate表（GOT模型datadictionary/tables/ExchangeRate.xml）的表类：每个表字段一个属性。
 */
public class ExchangeRate extends DravedorRecord {

	private String Currency;

	/**
	 * RateType enum value; FillMiddleRates treats 0, 1 and 2 as middle, buying and selling.
	 */
	private int RateType;

	private Date RateDate;

	private BigDecimal Rate;

	public String getCurrency() {
		return Currency;
	}

	public void setCurrency(String currency) {
		Currency = currency;
	}

	public int getRateType() {
		return RateType;
	}

	public void setRateType(int rateType) {
		RateType = rateType;
	}

	public Date getRateDate() {
		return RateDate;
	}

	public void setRateDate(Date rateDate) {
		RateDate = rateDate;
	}

	public BigDecimal getRate() {
		return Rate;
	}

	public void setRate(BigDecimal rate) {
		Rate = rate;
	}
}
