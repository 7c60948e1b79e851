/*
 * Two-valued enum choosing the row form handed to the import callbacks.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入行类型：行按DravedorRecord或按泛型Map(字段名-值)交给ImportTable的convert/isImport
 */
public enum ImportRowType {
	DravedorRecord,
	Map
}
