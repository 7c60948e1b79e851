/*
 * Event methods for the ExchangeRate data source of the Currency form. When the currency changes,
 * the newest rate of the same currency and rate type is copied in; jumping to the currency opens
 * the Currency menu item; and the currency lookup is sorted by name. The methods change the
 * record, query or result objects passed to them, and mainForm_Currency also returns the argument
 * it changed.
 */
package dravedor.erp.layers.sys.forms.Currency.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.FieldKeyValue;
import dravedor.erp.gotmodel.table.FieldOrderBy;
import dravedor.erp.layers.sys.tables.Currency;
import dravedor.erp.layers.sys.tables.ExchangeRate;

import java.util.Arrays;
import java.util.List;

/**
 * sys层Currency窗体的数据源ExchangeRate的类，层类与FormDataSource之间同样隔一层类
 */
public class Form_Currency_DataSource_ExchangeRate extends Form_Currency_DataSource_ExchangeRate_Generated {

	/**
	 * 币种改变后，汇率取该币种同类汇率最近一日的值；提示币种名称
	 */
	public void modifiedField_Currency(CommandArg arg, Object oldValue, Object newValue, DravedorRecord record,
			DravedorRecord lookupRecord, CommandResult result) {
		ExchangeRate rate = (ExchangeRate) record;
		// The query filters on the record's current Currency and RateType, sorts RateDate
		// descending and is limited by the last two arguments, so only the newest row is read.
		List<ExchangeRate> latest = DAOHelper.findList(ExchangeRate.class,
				Arrays.asList(new FieldKeyValue("Currency", rate.getCurrency()), new FieldKeyValue("RateType", rate.getRateType())),
				Arrays.asList(new FieldOrderBy("RateDate", QueryOrderByType.DESC)), 0, 1);
		// If that currency and type have no stored rate, the Rate already on the record is left as
		// it is.
		if (!latest.isEmpty()) {
			rate.setRate(latest.get(0).getRate());
		}
		if (lookupRecord != null) {
			result.fadeInfo(((Currency) lookupRecord).getName());
		}
	}

	/**
	 * 币种字段转到币种的主画面：菜单项Currency
	 */
	public OpenMainFormArg mainForm_Currency(CommandArg arg, OpenMainFormArg openMainFormArg) {
		openMainFormArg.menuItemId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_MenuItem.class, "Currency").getId();
		return openMainFormArg;
	}

	/**
	 * 币种的下拉列表按名称排序
	 */
	public void lookup_Currency(CommandArg arg, DravedorRecord record, QueryTable queryTable, FormDataSourceGroupResult result) {
		// The order list is cleared first so that Name is the only sort key, not one added after
		// an existing ordering.
		queryTable.queryOrderBy.clear();
		queryTable.createOrderByItem("Name");
	}
}

abstract class Form_Currency_DataSource_ExchangeRate_Generated extends FormDataSource {
}
