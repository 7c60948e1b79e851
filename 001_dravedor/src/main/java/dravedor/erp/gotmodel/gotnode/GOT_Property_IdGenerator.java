/*
 * How record ids are produced: by the RecId generator or by database auto-increment.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_IdGenerator {

	/**
	 * 由RecId生成器生成
	 */
	RecIdGenerator,

	/**
	 * 按照数据库自增生成
	 */
	Identity,
}
