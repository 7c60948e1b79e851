/*
 * Holds one result of HQLStatement. It is either a table declaration (a table, an optional alias
 * and no field) or a field reference (an alias, a field, and the alias's table or null). Unit
 * records a word, its offset in the HQL string and its kind.
 */
package dravedor.gdt.hql.statement.unit;

/**
 * HQL中的一个基本单元：FROM/JOIN中的表声明（表名+别名），或字段引用（别名.字段，表名为该别名声明的表）
 */
public class BaseUnitdStatement {

	private final Unit tableName;
	private final Unit tableAlias;
	private final Unit fieldName;

	public BaseUnitdStatement(Unit tableName, Unit tableAlias, Unit fieldName) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		this.fieldName = fieldName;
	}

	/** 表名；字段引用的别名未声明时为null */
	public Unit getTableName() {
		return tableName;
	}

	/** 别名；表声明没有别名时为null */
	public Unit getTableAlias() {
		return tableAlias;
	}

	/** 字段名；表声明时为null */
	public Unit getFieldName() {
		return fieldName;
	}

	/**
	 * HQL中的一个词，start为它在HQL字符串中的位置
	 */
	public static class Unit {

		/**
		 * HQLStatement sets these kinds on its results; raw scanner tokens use 0, which none of
		 * the is methods accept.
		 */
		public static final int TABLE_NAME = 1;
		public static final int TABLE_ALIAS = 2;
		public static final int TABLE_FIELD = 3;

		private final String text;
		private final int start;
		private final int kind;

		public Unit(String text, int start, int kind) {
			this.text = text;
			this.start = start;
			this.kind = kind;
		}

		public String getText() {
			return text;
		}

		public int getStart() {
			return start;
		}

		/**
		 * Used with getStart to find where the word ends.
		 */
		public int length() {
			return text.length();
		}

		public boolean isTableName() {
			return kind == TABLE_NAME;
		}

		public boolean isTableAlias() {
			return kind == TABLE_ALIAS;
		}

		public boolean isTableField() {
			return kind == TABLE_FIELD;
		}
	}
}
