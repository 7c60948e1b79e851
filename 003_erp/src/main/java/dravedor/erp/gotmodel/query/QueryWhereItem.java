/*
 * Condition item carrying the raw filter text plus a tag, UI status, and/or connector and bracket
 * counts for building a WHERE clause; QueryWhereMethodImpl turns fieldValue into HQL.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询条件项。fieldValue为空时不参与查询；含"*"时按通配符匹配；"''"表示空值
 */
public class QueryWhereItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 条件值 */
	public String fieldValue;
	/** 区分同一字段上多个条件的标记，如"filter"、"shortcut" */
	public String tag;
	public QueryWhereStatus status;
	/** 与前一条件的连接方式 */
	public QueryWhereAndOr andOr;
	public QueryWhereLeftBracket leftBracket;
	public QueryWhereRightBracket rightBracket;

	public void setValue(String value) {
		this.fieldValue = value;
	}

	/**
	 * Base fields come from copyFrom; the rest are strings and enum constants, so reassigning them
	 * by reference yields an independent item.
	 */
	public QueryWhereItem copy() {
		QueryWhereItem obj = new QueryWhereItem();
		obj.copyFrom(this);
		obj.fieldValue = fieldValue;
		obj.tag = tag;
		obj.status = status;
		obj.andOr = andOr;
		obj.leftBracket = leftBracket;
		obj.rightBracket = rightBracket;
		return obj;
	}
}
