/*
 * Record class for the Currency table with Code and Name. Queries elsewhere name these properties
 * by string ("Code", "t.Code"), so renaming one means changing those strings too.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * sys层Currency表（GOT模型datadictionary/tables/Currency.xml）的表类：每个表字段一个属性。
 */
public class Currency extends DravedorRecord {

	private String Code;

	private String Name;

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
}
