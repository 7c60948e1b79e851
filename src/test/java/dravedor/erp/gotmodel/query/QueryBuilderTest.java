/*
 * Builds QueryTable objects by hand and checks the HQL, named parameters and flags that
 * QueryBuilder.createQueryHqlObject produces, plus a round trip through client JSON. No server
 * runs. registerSysModel parses four sys XML files with Dom4jEntityParser and registers dynamic
 * proxies for GOTManager, which serves only the getEntity and getEntityByName lookups, and for
 * LayeredGOTEntityManager, whose isSolutionEntity methods return false. It also registers a real
 * QueryWhereMethodImpl. Any other call on the two proxies throws UnsupportedOperationException, so
 * a builder change that needs more from either manager fails with that method's name.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/**
 * QueryBuilder由QueryTable生成的HQL：条件(And/Or、括号、通配符)、排序、连接、统计，以及没有查询时的"#null#"。
 * 表及字段取自sys层的模型(Currency、ExchangeRate)。
 */
class QueryBuilderTest {

	/**
	 * Relative path to the source model in the working directory; the files are only read here,
	 * never changed.
	 */
	private static final File GOT_DIR = new File("dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");

	@BeforeAll
	static void registerSysModel() {
		List<File> files = new ArrayList<>();
		for (String name : new String[] { "enums/RateType", "datatypes/CurrencyCode", "tables/Currency",
				"tables/ExchangeRate" }) {
			files.add(new File(GOT_DIR, "datadictionary/" + name + ".xml"));
		}
		Map<String, GOT_Entity> byId = new HashMap<>();
		Map<String, GOT_Entity> byName = new HashMap<>();
		// byName is keyed by name alone, which works because the four parsed entities (RateType,
		// CurrencyCode, Currency, ExchangeRate) have distinct names.
		for (GOT_Entity entity : new Dom4jEntityParser().parser(files)) {
			byId.put(entity.getId(), entity);
			byName.put(entity.getName(), entity);
		}
		// 只提供按id、按名称取实体的GOTManager
		InvocationHandler gotManager = (proxy, method, args) -> {
			// Default interface methods run through invokeDefault, so any default that calls
			// getEntity or getEntityByName still ends up in the lookups below.
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			switch (method.getName()) {
			case "getEntity":
				// The key is taken from the last argument, so overloads with leading parameters,
				// such as getEntityByName(EntityType, name), resolve the same way.
				return byId.get(args[args.length - 1]);
			case "getEntityByName":
				return byName.get(args[args.length - 1]);
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		};
		ObjectContainer.registerInstance(GOTManager.class, (GOTManager) Proxy.newProxyInstance(
				QueryBuilderTest.class.getClassLoader(), new Class<?>[] { GOTManager.class }, gotManager));
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
				(LayeredGOTEntityManager) Proxy.newProxyInstance(QueryBuilderTest.class.getClassLoader(),
						new Class<?>[] { LayeredGOTEntityManager.class }, (proxy, method, args) -> {
							// The prefix match answers every isSolutionEntity overload with false.
							if (method.getName().startsWith("isSolutionEntity")) {
								return false;
							}
							throw new UnsupportedOperationException(method.getName());
						}));
		ObjectContainer.registerInstance(QueryWhereMethod.class, new QueryWhereMethodImpl());
	}

	private static QueryTable table(String tableName) {
		QueryTable qt = new QueryTable();
		// Any name other than "Currency" gets ExchangeRate's id 30000002.
		qt.tableId = tableName.equals("Currency") ? "30000001" : "30000002";
		qt.tableName = tableName;
		qt.aliasName = tableName;
		qt.output = true;
		qt.status = QueryTableStatus.Open;
		return qt;
	}

	@Test
	void whereItemsAreJoinedByAndOrInsideTheirBracketsAndStarIsAWildcard() {
		QueryTable qt = table("Currency");
		qt.addWhereItem_LeftBracket();
		// A trailing * becomes a LIKE with % in place of the star, so "E*" is bound as "E%" in p0.
		qt.createWhereItem("Code").fieldValue = "E*";
		qt.addWhereItem_Or();
		qt.createWhereItem("Name").fieldValue = "Euro";
		qt.addWhereItem_RightBracket();
		// 空值的条件不参与查询，其括号移到相邻的条件上
		qt.addWhereItem_LeftBracket();
		// Name has no value, so it drops out; "''" stands for the empty string and is compared
		// with =, giving p2 = "".
		qt.createWhereItem("Name");
		qt.createWhereItem("Code").fieldValue = "''";
		qt.addWhereItem_RightBracket();

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT Currency FROM Currency Currency"
				+ " WHERE ((Currency.Code LIKE :p0 OR Currency.Name = :p1) AND (Currency.Code = :p2))", qho.hql);
		// Parameters are numbered p0, p1, ... in the order of the conditions that are kept.
		assertEquals(Map.of("p0", "E%", "p1", "Euro", "p2", ""), qho.params);
		assertEquals(QueryType.Records, qho.queryType);
		// A single-table record query has no out alias names, and isAggregate stays false.
		assertTrue(qho.getOutEntityAliasNames().isEmpty());
		assertFalse(qho.isAggregate);

		// 开括号的空值条件项不参与，其And仍连接括号
		qt = table("Currency");
		qt.createWhereItem("Code").fieldValue = "E*";
		qt.addWhereItem_LeftBracket();
		qt.createWhereItem("Name");
		qt.addWhereItem_Or();
		qt.createWhereItem("Code").fieldValue = "X";
		qt.addWhereItem_RightBracket();
		// Name drops out together with the Or after it, the left bracket moves onto Code = "X",
		// and the And before the bracket still joins the two conditions.
		assertEquals("SELECT Currency FROM Currency Currency WHERE (Currency.Code LIKE :p0 AND (Currency.Code = :p1))",
				QueryBuilder.createQueryHqlObject(qt).hql);
	}

	@Test
	void innerJoinIsOutputAndOrderedAndExistJoinsAreSubQueries() {
		QueryTable qt = table("ExchangeRate");
		qt.createOrderByItem("RateDate").orderBy = QueryOrderByType.DESC;
		qt.createOrderByItem("Currency").orderBy = QueryOrderByType.ASC;
		// joinQueryTable returns the joined table with its own alias, which is read into c because
		// the expected HQL embeds it.
		QueryTable currency = qt.joinQueryTable("Currency", QueryRelation1N.ManyToOne, QueryRelationJoinMode.InnerJoin);
		currency.output = true;
		// Links Currency.Code on the joined table to the Currency field of ExchangeRate, which
		// becomes "c.Code = ExchangeRate.Currency" in the WHERE clause.
		currency.createRelationItem("Code", "Currency");
		currency.createWhereItem("Name").fieldValue = "Euro";
		String c = currency.aliasName;

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals(String.format("SELECT ExchangeRate, %1$s FROM ExchangeRate ExchangeRate, Currency %1$s"
				+ " WHERE %1$s.Code = ExchangeRate.Currency AND (%1$s.Name = :p0)"
				+ " ORDER BY ExchangeRate.RateDate DESC, ExchangeRate.Currency ASC", c), qho.hql);
		// 结果数组中依次为各输出表的记录，与SELECT与FROM之间的别名一致
		assertEquals(Arrays.asList("ExchangeRate", c), qho.getOutEntityAliasNames());
		// substring(6) skips "SELECT" and the split on commas gives the selected aliases; the
		// second one must be the joined alias, in the same order as getOutEntityAliasNames.
		String[] selected = qho.hql.substring(6, qho.hql.indexOf(" FROM ")).split(",");
		assertEquals(c, selected[1].trim());

		// 不输出的1对多连接：结果去重
		currency.output = false;
		currency.relation1N = QueryRelation1N.OneToMany;
		assertTrue(QueryBuilder.createQueryHqlObject(qt).hql.startsWith("SELECT DISTINCT ExchangeRate FROM "));

		// NotExistJoin turns the join into a NOT EXISTS subquery that carries the relation and the
		// joined table's own condition, while ORDER BY stays on the outer query.
		currency.relationJoinMode = QueryRelationJoinMode.NotExistJoin;
		assertEquals(String.format("SELECT ExchangeRate FROM ExchangeRate ExchangeRate"
				+ " WHERE NOT EXISTS (SELECT %1$s.RecId FROM Currency %1$s WHERE %1$s.Code = ExchangeRate.Currency"
				+ " AND (%1$s.Name = :p0)) ORDER BY ExchangeRate.RateDate DESC, ExchangeRate.Currency ASC", c),
				QueryBuilder.createQueryHqlObject(qt).hql);
	}

	@Test
	void groupByAndAggregationsAreSelectedUnderTheirNames() {
		QueryTable qt = table("ExchangeRate");
		// Each selected item gets its own alias: group fields and Max/Const use the field name
		// with a lowercase first letter, Sum uses exchangeRate_Aggregate_Sum_Rate, and Count
		// becomes COUNT(*) named exchangeRate_Aggregate_Count with the field ignored.
		qt.createGroupByItem("Currency");
		qt.createAggregationItem(QueryAggregationType.Sum, "Rate");
		qt.createAggregationItem(QueryAggregationType.Count, "RecId");
		qt.createAggregationItem(QueryAggregationType.Max, "RecId");
		qt.createAggregationItem(QueryAggregationType.Const, "RecVersion").constValue = 1L;
		qt.createWhereItem("RateType").fieldValue = "1";

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT ExchangeRate.Currency AS currency, SUM(ExchangeRate.Rate) AS exchangeRate_Aggregate_Sum_Rate,"
				+ " COUNT(*) AS exchangeRate_Aggregate_Count, MAX(ExchangeRate.RecId) AS recId, 1 AS recVersion"
				+ " FROM ExchangeRate ExchangeRate WHERE (ExchangeRate.RateType = :p0) GROUP BY ExchangeRate.Currency",
				qho.hql);
		// The value "1" is bound as the integer 1, not as a string, for the RateType field.
		assertEquals(1, qho.params.get("p0"));
		assertEquals(QueryType.Properties, qho.queryType);
		assertTrue(qho.isAggregate);
		// Names computed separately by calcNames must equal those the builder stores, which keeps
		// the result columns and their names aligned.
		QueryHqlObject calculated = new QueryHqlObject();
		calculated.calcNames(qt);
		assertEquals(calculated.names, qho.names);
	}

	@Test
	void nothingToRunGivesNullHql() {
		// 临时表
		QueryTable tmp = table("Currency");
		// A temp table is never queried, so the HQL is the "#null#" marker.
		tmp.isTempTable = true;
		assertEquals("#null#", QueryBuilder.createQueryHqlObject(tmp).hql);

		// 关联的父表不在本查询中(另一数据组)，且客户端没有给出父表字段的值
		QueryTable qt = table("ExchangeRate");
		QueryRelationItem relation = new QueryRelationItem();
		relation.fieldName = "Currency";
		relation.fieldType = DravedorDataType.TypeString;
		relation.relatedFieldName = "Code";
		// The parent's field value is empty, so the whole query becomes "#null#" and no parameters
		// are bound; with "EUR" the relation turns into an equality parameter.
		relation.fieldValue = "";
		qt.queryRelations.add(relation);
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("#null#", qho.hql);
		assertTrue(qho.params.isEmpty());

		relation.fieldValue = "EUR";
		qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT ExchangeRate FROM ExchangeRate ExchangeRate WHERE ExchangeRate.Currency = :p0", qho.hql);
		assertEquals("EUR", qho.params.get("p0"));
	}

	@Test
	void queryTableComesBackFromTheClientJson() {
		QueryTable qt = table("Currency");
		qt.createWhereItem("Code").fieldValue = "U*";
		qt.createOrderByItem("Name").orderBy = QueryOrderByType.DESC;
		// Serialising and parsing again gives the generic JSON object a client would send.
		Object clientJson = JSON.parse(JSON.toJSONString(qt));

		QueryTable received = QueryBuilder.getQueryTableFromObject(clientJson);
		assertEquals(QueryBuilder.createQueryHqlObject(qt).hql, QueryBuilder.createQueryHqlObject(received).hql);
		// A where item read from JSON joins with And.
		assertEquals(QueryWhereAndOr.And, received.queryWhere.get(0).andOr);
		// A null object gives a null table instead of an exception.
		assertNull(QueryBuilder.getQueryTableFromObject(null));

		// 客户端传入的查询字段表达式不被读取，分组字段须是字段名：都进不了SELECT
		received = QueryBuilder.getQueryTableFromObject(("{'tableName':'Currency','aliasName':'Currency','queryFields':"
				+ "[{'expression':'(SELECT MAX(u.Password) FROM SysUser u)','aliasName':'p'}]}").replace('\'', '"'));
		// queryFields from the client are not read at all, so the subquery expression is dropped.
		assertTrue(received.queryFields.isEmpty());
		received = QueryBuilder.getQueryTableFromObject(("{'tableName':'Currency','aliasName':'Currency','queryGroupBy':"
				+ "[{'fieldName':'Code, (SELECT MAX(u.Password) FROM SysUser u)'}]}").replace('\'', '"'));
		QueryTable grouped = received;
		// The group-by name is not a plain field, so building the HQL throws ERPException instead
		// of placing it into SELECT.
		assertThrows(ERPException.class, () -> QueryBuilder.createQueryHqlObject(grouped));
	}
}
