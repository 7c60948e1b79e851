/*
 * Adds a Currency form button that fills missing middle rates for the currency selected in the
 * Currency group, then tells the client how many were added and asks it to requery.
 */
package dravedor.erp.layers.sys.forms.Currency;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.layers.sys.jobs.FillMiddleRates;
import dravedor.erp.layers.sys.tables.Currency;

/**
 * sys层Currency窗体的类。DravedorForm.initListMethods_super从类的祖父类起向下层查找动作方法，故层类与DravedorForm之间隔一层类。
 */
public class Form_Currency extends Form_Currency_Generated {

	/**
	 * 按钮FillMiddleRates：为当前币种补上缺少的中间价（Job FillMiddleRates），再刷新汇率
	 */
	public CommandResult buttonOK_FillMiddleRates(CommandArg arg) {
		Currency currency = (Currency) arg.getGroupInfo("Currency").getCurrentRecord(false);
		// The job runs synchronously within this request and returns the number of middle-rate
		// rows it inserted; for example 3 for USD gives the message "USD补上3条中间价".
		int count = new FillMiddleRates().execute(currency.getCode());
		CommandResult result = new CommandResult();
		result.fadeInfo(String.format("%s补上%d条中间价", currency.getCode(), count));
		result.executeQuery();
		return result;
	}
}

abstract class Form_Currency_Generated extends DravedorForm {
}
