/*
 * Empty class for the Currency data source of the Currency form, placed above an abstract
 * intermediate class that sits on FormDataSource.
 */
package dravedor.erp.layers.sys.forms.Currency.datasource;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;

/**
 * sys层Currency窗体的数据源Currency的类（设计器生成的数据源类在此只需空类），层类与FormDataSource之间同样隔一层类
 */
public class Form_Currency_DataSource_Currency extends Form_Currency_DataSource_Currency_Generated {
}

abstract class Form_Currency_DataSource_Currency_Generated extends FormDataSource {
}
