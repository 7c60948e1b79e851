/*
 * Serializable pair of an HQL expression and the alias its value takes in the query result.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

// 查询字段数据
public class QueryField implements Serializable {
	private static final long serialVersionUID = 1L;
	/** HQL表达式，其中的表以QueryTable的aliasName引用 */
	public String expression;
	/** 结果中的别名 */
	public String aliasName;

	/**
	 * Leaves both fields null so they can be assigned later.
	 */
	public QueryField() {
	}

	public QueryField(String expression, String aliasName) {
		this.expression = expression;
		this.aliasName = aliasName;
	}
}
