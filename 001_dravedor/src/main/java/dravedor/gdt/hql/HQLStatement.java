/*
 * Turns one HQL string literal into table declarations and alias.field references, each with its
 * offset in the string. The constructor reads the literal's text and start offset into a Root and
 * runs parse once. scan splits the text into words and commas. parse first records each
 * FROM/JOIN/UPDATE name and alias, then turns each remaining dotted word into a field reference
 * resolved through those aliases. Callers read the results through getBaseUnitdStatements after
 * construction.
 */
package dravedor.gdt.hql;

import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement.Unit;

import info.dravedor.hql.util.ASTHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * 一条HQL：用一个小的扫描器取出FROM/JOIN/UPDATE后的表名及别名、以及“别名.字段”的引用。
 * 单元的位置是在HQL字符串内的位置，文档中的位置为 getRoot().getDocIndex() + 位置 + 1（引号）。
 */
public class HQLStatement {

	/**
	 * Tokens are lower-cased before the lookup, so matching ignores case; a word in this set ends
	 * a table list and is never taken as a table name or alias.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("select", "from", "where", "join",
			"inner", "left", "right", "outer", "full", "cross", "on", "with", "fetch", "as", "order", "group", "by",
			"having", "update", "set", "delete", "insert", "into", "and", "or", "not", "in", "is", "null", "like",
			"between", "exists", "distinct", "asc", "desc", "union", "all", "case", "when", "then", "else", "end",
			"escape", "member", "of", "elements", "size", "new"));

	private final Root root;
	/**
	 * parse fills this once: all declarations come first, then the field references, in scan
	 * order.
	 */
	private final List<BaseUnitdStatement> statements = new ArrayList<BaseUnitdStatement>();

	public HQLStatement(ICompilationUnit unit, ASTNode node) {
		this.root = new Root(ASTHelper.getHql(node), node.getStartPosition());
		parse(root.getHql());
	}

	public Root getRoot() {
		return root;
	}

	public List<BaseUnitdStatement> getBaseUnitdStatements() {
		return statements;
	}

	private void parse(String hql) {
		// Example: for "from Order o join o.items i where o.id = :id and i.qty > 1" the first loop
		// declares Order@5 with alias o@11 and maps i to null because o.items is a path join; the
		// second loop adds (Order, o@18, items@20) and (Order, o@34, id@36) and skips i.qty.
		List<Unit> tokens = scan(hql);
		// 别名（或未起别名的表名）-> 表名单元；路径连接（join a.items b）的别名对应null
		Map<String, Unit> aliases = new HashMap<String, Unit>();
		// Declared name and alias tokens are kept out of the field pass, so a qualified entity
		// name such as com.x.Order is not read as alias.field.
		Set<Unit> declared = new HashSet<Unit>();
		for (int i = 0; i < tokens.size(); i++) {
			String word = tokens.get(i).getText().toLowerCase();
			if (!word.equals("from") && !word.equals("join") && !word.equals("update")) {
				continue;
			}
			// Only a FROM or UPDATE list continues over commas; a JOIN takes a single name.
			boolean from = !word.equals("join");
			int j = i + 1;
			// Skips FETCH in JOIN FETCH so that the path after it is read as the name.
			if (j < tokens.size() && tokens.get(j).getText().equalsIgnoreCase("fetch")) {
				j++;
			}
			// Stops at a comma, at a keyword such as WHERE or ON, or at the end, so a FROM with no
			// name after it adds nothing.
			while (j < tokens.size() && isWord(tokens.get(j)) && !isKeyword(tokens.get(j))) {
				Unit name = tokens.get(j++);
				declared.add(name);
				if (j < tokens.size() && tokens.get(j).getText().equalsIgnoreCase("as")) {
					j++;
				}
				Unit alias = null;
				// The alias is optional; a keyword in this position means the name has none.
				if (j < tokens.size() && isWord(tokens.get(j)) && !isKeyword(tokens.get(j))) {
					alias = tokens.get(j++);
					declared.add(alias);
				}
				// A dotted name whose prefix is an already known alias is a path join; an unknown
				// prefix falls through and is treated as a qualified entity name.
				if (name.getText().indexOf('.') > 0 && aliases.containsKey(name.getText().substring(0, name.getText().indexOf('.')))) {
					// 路径连接：路径按字段引用检查，其别名的字段不检查
					declared.remove(name);
					if (alias != null) {
						// A null entry marks an alias whose fields cannot be checked against a
						// table; the field pass drops them.
						aliases.put(alias.getText(), null);
					}
				} else {
					// Only the last segment is the table, and its start is shifted to match:
					// com.x.Order at 5 gives Order at 5 + 11 - 5 = 11.
					String tableText = name.getText().substring(name.getText().lastIndexOf('.') + 1);
					Unit table = new Unit(tableText, name.getStart() + name.length() - tableText.length(), Unit.TABLE_NAME);
					Unit aliasUnit = alias == null ? null : new Unit(alias.getText(), alias.getStart(), Unit.TABLE_ALIAS);
					statements.add(new BaseUnitdStatement(table, aliasUnit, null));
					// Without an alias the table name itself is the key, so Order.id later
					// resolves to this table; a repeated key replaces the earlier entry.
					aliases.put(alias == null ? tableText : alias.getText(), table);
				}
				// FROM A a, B b
				if (from && j < tokens.size() && tokens.get(j).getText().equals(",")) {
					j++;
				} else {
					break;
				}
			}
		}
		for (Unit token : tokens) {
			int dot = token.getText().indexOf('.');
			if (dot <= 0 || declared.contains(token)) {
				continue;
			}
			String alias = token.getText().substring(0, dot);
			String field = token.getText().substring(dot + 1);
			// Only the first segment after the alias is kept, so o.customer.name checks customer.
			if (field.indexOf('.') >= 0) {
				field = field.substring(0, field.indexOf('.'));
			}
			// References through path-join aliases are dropped; an alias that was never declared
			// is still reported, with a null table.
			if (aliases.containsKey(alias) && aliases.get(alias) == null) {
				continue;
			}
			statements.add(new BaseUnitdStatement(aliases.get(alias), new Unit(alias, token.getStart(), Unit.TABLE_ALIAS),
					new Unit(field, token.getStart() + dot + 1, Unit.TABLE_FIELD)));
		}
	}

	private static boolean isWord(Unit token) {
		// Commas are the only tokens that do not start with an identifier character, so this check
		// tells words from commas.
		return Character.isJavaIdentifierStart(token.getText().charAt(0));
	}

	private static boolean isKeyword(Unit token) {
		return KEYWORDS.contains(token.getText().toLowerCase());
	}

	/**
	 * 词（可含点）和逗号；跳过字符串常量、数字及参数（:name、?1）
	 */
	private static List<Unit> scan(String hql) {
		List<Unit> tokens = new ArrayList<Unit>();
		int i = 0;
		int n = hql.length();
		while (i < n) {
			char c = hql.charAt(i);
			// A string constant is skipped up to the next quote; an unclosed quote ends the scan.
			if (c == '\'') {
				i = hql.indexOf('\'', i + 1);
				i = i < 0 ? n : i + 1;
			} else if (c == ':' || c == '?' || Character.isDigit(c)) {
				i++;
				while (i < n && Character.isJavaIdentifierPart(hql.charAt(i))) {
					i++;
				}
			} else if (Character.isJavaIdentifierStart(c)) {
				int start = i;
				// Dots stay inside a word, so alias.field and longer paths remain one token.
				while (i < n && (Character.isJavaIdentifierPart(hql.charAt(i)) || hql.charAt(i) == '.')) {
					i++;
				}
				int end = i;
				// Trailing dots are dropped ("o." gives o); the first character is never a dot, so
				// this stops at the start.
				while (hql.charAt(end - 1) == '.') {
					end--;
				}
				tokens.add(new Unit(hql.substring(start, end), start, 0));
			} else {
				// Other punctuation and whitespace are dropped; commas are kept because they
				// separate entries in FROM lists.
				if (c == ',') {
					tokens.add(new Unit(",", i, 0));
				}
				i++;
			}
		}
		return tokens;
	}

	/**
	 * HQL文本及其节点在文档中的位置
	 */
	public static class Root {

		private final String hql;
		private final int docIndex;

		public Root(String hql, int docIndex) {
			this.hql = hql;
			this.docIndex = docIndex;
		}

		public String getHql() {
			return hql;
		}

		public int getDocIndex() {
			return docIndex;
		}
	}
}
