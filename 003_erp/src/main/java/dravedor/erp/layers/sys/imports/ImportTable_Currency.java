/*
 * Configures the Currency import: the sheet named Sheet1 is read with a header row, each row
 * becomes a Currency record, and only the Code and Name columns are mapped.
 */
package dravedor.erp.layers.sys.imports;

import dravedor.erp.gotmodel.imex.ImportField;
import dravedor.erp.gotmodel.imex.ImportRowType;
import dravedor.erp.gotmodel.imex.ImportTable;
import dravedor.erp.layers.sys.tables.Currency;

/**
 * 币种导入
 */
public class ImportTable_Currency extends ImportTable {

	@Override
	protected void init() {
		this.label = "币种导入";
		this.active = true;
		this.visible = true;
		this.sheetName = "Sheet1";
		this.hasHeader = true;
		this.rowType = ImportRowType.DravedorRecord;
		this.tableClass = Currency.class;
		this.fields.add(new ImportField("Code", false));
		this.fields.add(new ImportField("Name", false));
	}
}
