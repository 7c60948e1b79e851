package dravedor.erp.layers.sys.forms.Currency.datasource;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;

/**
 * sys层Currency窗体的数据源ExchangeRate的类（设计器生成的数据源类在此只需空类），层类与FormDataSource之间同样隔一层类
 */
public class Form_Currency_DataSource_ExchangeRate extends Form_Currency_DataSource_ExchangeRate_Generated {
}

abstract class Form_Currency_DataSource_ExchangeRate_Generated extends FormDataSource {
}
