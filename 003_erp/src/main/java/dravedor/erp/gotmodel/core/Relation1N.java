/*
 * Serializable pair of table names and labels describing one master-detail relationship, held in
 * public, unvalidated fields.
 */
package dravedor.erp.gotmodel.core;

import java.io.Serializable;

/**
 * 表之间的1:N关系：name为主表(1)，Nname为引用主表的表(N)
 */
public class Relation1N implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 主表名 */
	public String name;

	/** 主表标签 */
	public String label;

	/** 子表名 */
	public String Nname;

	/** 子表标签 */
	public String Nlabel;

}
