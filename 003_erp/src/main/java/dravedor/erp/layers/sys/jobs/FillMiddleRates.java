/*
 * Inserts a middle rate for each date on which a currency has buying and selling rates but no
 * middle rate. Rates are loaded sorted by date and type and grouped per date. The averages are
 * inserted between ttsbegin and ttscommit, and the number inserted is returned.
 */
package dravedor.erp.layers.sys.jobs;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.job.DravedorJob;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.FieldOrderBy;
import dravedor.erp.layers.sys.tables.ExchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * sys层的Job：一个币种在某日有买入价和卖出价而没有中间价时，以两者的平均值补上中间价。
 */
public class FillMiddleRates extends DravedorJob {

	/** 枚举RateType的值：中间价、买入价、卖出价 */
	private static final int MIDDLE = 0;
	private static final int BUYING = 1;
	private static final int SELLING = 2;

	public int execute(String currency) {
		List<ExchangeRate> rates = DAOHelper.findList(ExchangeRate.class, "Currency", currency,
				Arrays.asList(new FieldOrderBy("RateDate"), new FieldOrderBy("RateType")));
		// 按日期归集各类汇率
		Map<Date, Map<Integer, BigDecimal>> ratesByDate = new LinkedHashMap<Date, Map<Integer, BigDecimal>>();
		for (ExchangeRate rate : rates) {
			// LinkedHashMap keeps the dates in query order; if one date has two rows of the same
			// type, the later row's rate replaces the earlier one.
			ratesByDate.computeIfAbsent(rate.getRateDate(), d -> new HashMap<Integer, BigDecimal>()).put(rate.getRateType(), rate.getRate());
		}

		int count = 0;
		DravedorSession.ttsbegin();
		for (Map.Entry<Date, Map<Integer, BigDecimal>> entry : ratesByDate.entrySet()) {
			Map<Integer, BigDecimal> dayRates = entry.getValue();
			// Dates that already have a middle rate, or that lack either side, are skipped, so
			// running the job a second time inserts nothing new.
			if (dayRates.containsKey(MIDDLE) || !dayRates.containsKey(BUYING) || !dayRates.containsKey(SELLING)) {
				continue;
			}
			ExchangeRate middle = new ExchangeRate();
			middle.init();
			middle.setCurrency(currency);
			middle.setRateType(MIDDLE);
			middle.setRateDate(entry.getKey());
			// The average is taken at scale 6, rounding half up: 1.000001 and 1.000002 sum to
			// 2.000003, half of which is 1.0000015, stored as 1.000002.
			middle.setRate(dayRates.get(BUYING).add(dayRates.get(SELLING)).divide(BigDecimal.valueOf(2), 6, RoundingMode.HALF_UP));
			middle.insert();
			count++;
		}
		DravedorSession.ttscommit();
		return count;
	}

	@Override
	public String jobDescription() {
		return "以买入价和卖出价的平均值补上缺少的中间价";
	}

	@Override
	public String paramDescription() {
		return "币种代码";
	}

	@Override
	public String returnDescription() {
		return "补上的中间价条数";
	}
}
