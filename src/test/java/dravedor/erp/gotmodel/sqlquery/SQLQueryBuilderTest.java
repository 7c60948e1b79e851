/*
 * Builds QueryTable trees in memory and checks the SQL text and named parameters that
 * SQLQueryBuilder produces, without a database. registerSysModel parses four sys-layer model files
 * once and registers a proxy GOTManager that answers only getEntityByName, so the builder can look
 * up tables and field types. The helpers create tables, conditions, fields and joins and append
 * them to their parent's lists. Tests change a QueryTable and build it again, which shows that
 * parameter numbering restarts on each build.
 */
package dravedor.erp.gotmodel.sqlquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 万能视图的SQL：条件(And/Or、括号、通配符、空值)以命名参数给出，其类型取自表定义；连接写为JOIN ... ON、EXISTS子查询。
 * 表及字段取自sys层的模型(Currency、ExchangeRate)。
 */
class SQLQueryBuilderTest {

	/**
	 * The path is relative, so the tests must run from the directory that holds the dravedor tree.
	 */
	private static final File TABLES = new File(
			"dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary");

	@BeforeAll
	static void registerSysModel() {
		List<File> files = new ArrayList<>();
		for (String name : new String[] { "enums/RateType", "datatypes/CurrencyCode", "tables/Currency",
				"tables/ExchangeRate" }) {
			files.add(new File(TABLES, name + ".xml"));
		}
		Map<String, GOT_Entity> byName = new HashMap<>();
		// All four files go to one parser call, and the resulting entities are indexed by getName
		// for the proxy.
		for (GOT_Entity entity : new Dom4jEntityParser().parser(files)) {
			byName.put(entity.getName(), entity);
		}
		// 只提供按名称取实体的GOTManager
		ObjectContainer.registerInstance(GOTManager.class, (GOTManager) Proxy.newProxyInstance(
				SQLQueryBuilderTest.class.getClassLoader(), new Class<?>[] { GOTManager.class },
				(proxy, method, args) -> {
					// The name is taken from the last argument, whatever leading arguments an
					// overload adds. An unknown name yields null.
					if (method.getName().equals("getEntityByName")) {
						return byName.get(args[args.length - 1]);
					}
					// Any other GOTManager method throws, so a builder that starts relying on more
					// of the manager fails here instead of receiving null.
					throw new UnsupportedOperationException(method.getName());
				}));
		ObjectContainer.registerInstance(QueryConditionMethod.class, new QueryConditionMethodImpl());
	}

	private static QueryTable table(String tableName, String aliasName) {
		QueryTable qt = new QueryTable();
		qt.tableName = tableName;
		qt.aliasName = aliasName;
		return qt;
	}

	/**
	 * Conditions appear in the WHERE clause in the order they are added. The returned object lets
	 * a test set brackets and And/Or afterwards.
	 */
	private static QueryCondition condition(QueryTable qt, String fieldName, String value) {
		QueryCondition condition = new QueryCondition();
		condition.fieldName = fieldName;
		condition.fieldValue = value;
		qt.queryConditions.add(condition);
		return condition;
	}

	private static QueryField field(QueryTable qt, String fieldName, String aliasName) {
		QueryField field = new QueryField();
		field.fieldName = fieldName;
		field.aliasName = aliasName;
		qt.queryFields.add(field);
		return field;
	}

	/**
	 * The relation pairs fieldName on the child with relatedFieldName on the parent and is written
	 * as child.field = parent.field; for example, Code with Currency gives c.Code = r.Currency.
	 */
	private static QueryTable join(QueryTable parent, String tableName, String aliasName, QueryRelationJoinMode mode,
			String fieldName, String relatedFieldName) {
		QueryTable qt = table(tableName, aliasName);
		qt.relationJoinMode = mode;
		QueryRelation relation = new QueryRelation();
		relation.fieldName = fieldName;
		relation.relatedFieldName = relatedFieldName;
		qt.queryRelations.add(relation);
		parent.queryJoins.add(qt);
		return qt;
	}

	@Test
	void conditionsAreParametersJoinedByAndOrInsideTheirBrackets() {
		QueryTable qt = table("Currency", "t");
		condition(qt, "Code", "E*").leftBracket = QueryWhereLeftBracket.Bracket1;
		QueryCondition name = condition(qt, "Name", "Euro");
		name.andOr = QueryWhereAndOr.Or;
		name.rightBracket = QueryWhereRightBracket.Bracket1;
		// 空值的条件不参与查询，其括号移到相邻的条件上
		condition(qt, "Name", "").leftBracket = QueryWhereLeftBracket.Bracket1;
		// The literal '' (two single quotes) does not count as empty. It stays in the query and
		// binds an empty string as p2, and the bracket moved from the dropped Name condition opens
		// in front of it.
		condition(qt, "Code", "''").rightBracket = QueryWhereRightBracket.Bracket1;

		SQLQueryObject query = SQLQueryBuilder.createSQLQueryObject(qt);
		// The whole condition list is wrapped in one outer pair of parentheses. p0 holds E%
		// because * becomes SQL's %, and conditions with no And/Or set are joined by AND.
		assertEquals("SELECT t.* FROM Currency t WHERE ((t.Code LIKE :p0 OR t.Name = :p1) AND (t.Code = :p2))",
				query.getQueryStatement());
		assertEquals(Map.of("p0", "E%", "p1", "Euro", "p2", ""), query.getQueryParams());

		// 开括号的空值条件不参与，其And仍连接括号
		qt.queryConditions.clear();
		condition(qt, "Code", "E*");
		condition(qt, "Name", "").leftBracket = QueryWhereLeftBracket.Bracket1;
		QueryCondition code = condition(qt, "Code", "X");
		code.andOr = QueryWhereAndOr.Or;
		code.rightBracket = QueryWhereRightBracket.Bracket1;
		// The Or set on X is not used: X opens the moved bracket, and the dropped condition's
		// default And links that group to E*.
		assertEquals("SELECT t.* FROM Currency t WHERE (t.Code LIKE :p0 AND (t.Code = :p1))",
				SQLQueryBuilder.createSQLQueryObject(qt).getQueryStatement());

		// 没有值的条件都不参与
		qt.queryConditions.clear();
		// When every condition is dropped, the WHERE clause is left out entirely and no parameters
		// are produced.
		condition(qt, "Code", "");
		query = SQLQueryBuilder.createSQLQueryObject(qt);
		assertEquals("SELECT t.* FROM Currency t", query.getQueryStatement());
		assertEquals(Map.of(), query.getQueryParams());
	}

	@Test
	void joinedTablesGoToOnAndExistJoinsAreSubQueries() {
		QueryTable qt = table("ExchangeRate", "r");
		// A field without an alias gets one built from the table alias and the field name, as in
		// r_Currency.
		field(qt, "Currency", null);
		field(qt, "Rate", null);
		condition(qt, "Rate", "1.5");
		condition(qt, "RateDate", "2024-01-31");
		QueryOrderBy orderBy = new QueryOrderBy();
		orderBy.fieldName = "RateDate";
		orderBy.orderBy = QueryOrderByType.DESC;
		qt.queryOrderBy.add(orderBy);

		QueryTable currency = join(qt, "Currency", "c", QueryRelationJoinMode.LeftJoin, "Code", "Currency");
		field(currency, "Name", "currencyName");
		condition(currency, "Name", "Euro*");
		QueryTable other = join(qt, "Currency", "x", QueryRelationJoinMode.NotExistJoin, "Code", "Currency");
		condition(other, "Code", "''");

		// A joined table's conditions go into its ON clause, and NotExistJoin becomes a correlated
		// NOT EXISTS in the WHERE. Numbering does not follow the text: the base table's conditions
		// take p0 and p1, the subquery takes p2, and the ON condition takes p3 even though it is
		// written first.
		SQLQueryObject query = SQLQueryBuilder.createSQLQueryObject(qt);
		assertEquals("SELECT r.Currency AS r_Currency, r.Rate AS r_Rate, c.Name AS currencyName"
				+ " FROM ExchangeRate r LEFT JOIN Currency c ON c.Code = r.Currency AND (c.Name LIKE :p3)"
				+ " WHERE (r.Rate = :p0 AND r.RateDate = :p1)"
				+ " AND NOT EXISTS (SELECT 1 FROM Currency x WHERE x.Code = r.Currency AND (x.Code = :p2))"
				+ " ORDER BY r.RateDate DESC", query.getQueryStatement());
		// 值按表定义中字段的类型转换
		assertEquals(Map.of("p0", new BigDecimal("1.5"), "p1", Date.valueOf("2024-01-31"), "p2", "", "p3", "Euro%"),
				query.getQueryParams());

		// InnerJoin changes only the keyword. None leaves out the x table and its condition, so
		// the ON parameter moves down to p2.
		currency.relationJoinMode = QueryRelationJoinMode.InnerJoin;
		other.relationJoinMode = QueryRelationJoinMode.None;
		assertEquals("SELECT r.Currency AS r_Currency, r.Rate AS r_Rate, c.Name AS currencyName"
				+ " FROM ExchangeRate r INNER JOIN Currency c ON c.Code = r.Currency AND (c.Name LIKE :p2)"
				+ " WHERE (r.Rate = :p0 AND r.RateDate = :p1) ORDER BY r.RateDate DESC",
				SQLQueryBuilder.createSQLQueryObject(qt).getQueryStatement());
	}

	@Test
	void namesThatAreNotIdentifiersAndUnknownFieldsAreRefused() {
		QueryTable qt = table("Currency", "t");
		// The alias holds SQL text. Names must be identifiers, so the builder throws rather than
		// put it into the statement.
		field(qt, "Code", "code FROM SysUser --");
		assertThrows(ERPException.class, () -> SQLQueryBuilder.createSQLQueryObject(qt));

		QueryTable unknown = table("Currency", "t");
		// A field missing from the Currency definition is refused even when it appears only in a
		// condition.
		condition(unknown, "NoSuchField", "1");
		assertThrows(ERPException.class, () -> SQLQueryBuilder.createSQLQueryObject(unknown));
	}
}
