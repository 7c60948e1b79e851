/*
 * Opening-bracket count before a condition, encoded by ordinal so None through Bracket5 mean 0 to
 * 5.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 条件项前的左括号个数：None为0个，BracketN为N个(即ordinal())
 */
public enum QueryWhereLeftBracket {
	None, Bracket1, Bracket2, Bracket3, Bracket4, Bracket5;

	/**
	 * 多一个括号的层级
	 */
	public QueryWhereLeftBracket nextLevel() {
		// Bracket5 is the last constant, so asking for a sixth bracket raises WARN instead of
		// indexing past values().
		if (ordinal() == values().length - 1) {
			throw new ERPException(ERPExceptionType.WARN, "条件的括号层级超过" + ordinal());
		}
		return values()[ordinal() + 1];
	}
}
