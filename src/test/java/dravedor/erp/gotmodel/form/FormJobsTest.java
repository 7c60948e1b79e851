/*
 * Drives the Currency form class Form_Currency and GOTService on a server started by
 * ServerCalls.start. Each call is sent as a single-quoted JSON command naming class type, class,
 * method, return type, argument types and argument values. start seeds two currencies, FJA and
 * FJB, with five exchange rates, and the tests share these rows; some tests also write new rows.
 * stop deletes by currency code, so rows added for FJA or FJB go with the seeded ones. The helpers
 * open, query, form and records build the command strings, while rows and record turn results into
 * fastjson maps and lists read by lowercase field names.
 */
package dravedor.erp.gotmodel.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.web.ServerCalls;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.hibernate.StaleObjectStateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * sys层Currency窗体（40000001）在运行中的服务器上，命令如客户端所发：打开窗体、查询数据源，汇率记录的新建、保存、删除与恢复，
 * 字段修改与下拉、提示、主画面，按钮与画面的方法。
 */
class FormJobsTest {

	@BeforeAll
	static void start() throws Exception {
		// The server must be running before any SQL or command is sent; stop shuts it down again.
		ServerCalls.start();
		// Deleting first lets a rerun start from the same rows after a run that left data behind.
		// FJA gets two rates (1.5 and 2.5, which sum to 4 below), and FJB gets three, with rate
		// types 0, 1 and 2.
		ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('FJA', 'FJB')", "DELETE FROM Currency WHERE Code IN ('FJA', 'FJB')",
				"INSERT INTO Currency (RecVersion, Code, Name) VALUES (0, 'FJA', 'Form A'), (0, 'FJB', 'Form B')",
				"INSERT INTO ExchangeRate (RecVersion, Currency, RateType, RateDate, Rate) VALUES (0, 'FJA', 0, '2026-01-01', 1.5),"
						+ " (0, 'FJA', 1, '2026-01-02', 2.5), (0, 'FJB', 0, '2026-01-01', 7), (0, 'FJB', 1, '2026-01-05', 6.9), (0, 'FJB', 2, '2026-01-05', 7.1)");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			// The rate rows that refer to the currencies are deleted before the currencies
			// themselves. The finally stops the server even if this SQL fails.
			ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('FJA', 'FJB')", "DELETE FROM Currency WHERE Code IN ('FJA', 'FJB')");
		} finally {
			ServerCalls.stop();
		}
	}

	private static FormWholeObject open(String md5Standard) throws Exception {
		// Asks loadFormWhole for the Currency form as user tester. md5Standard passes through
		// JSON.toJSONString, so a null arrives as the JSON literal null rather than quoted text.
		return (FormWholeObject) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.GOTService',"
				+ "'methodName':'loadFormWhole','returnType':'FormWholeObject','argType':['String','String','String','String','String','String','Map'],"
				+ "'argValue':[null,'Currency','tester'," + JSON.toJSONString(md5Standard) + ",null,null,null]}");
	}

	/** 客户端收到的数据源查询（JSON的副本） */
	private static QueryTable queryTable(String dataSourceId) throws Exception {
		// Serialises and re-parses the query kept under form id, underscore, data source id, so
		// each call returns a fresh QueryTable the test can change freely.
		return QueryBuilder.getQueryTableFromObject(JSON.toJSONString(open(null).formObjectStandard.mapQueryTable.get("40000001_" + dataSourceId)));
	}

	private static FormDataSourceGroupResult query(String groupAlias, QueryTable qt, int startIndex, int pageSize) throws Exception {
		// Calls executeQuery on the form for one data group. As the paging test shows, startIndex
		// is the zero-based first row and pageSize the number of rows.
		return (FormDataSourceGroupResult) ServerCalls.call("{'classType':'layerForm','className':'Form_Currency','methodName':'executeQuery',"
				+ "'returnType':'FormDataSourceGroupResult','argType':['CommandArg','String','Object','boolean','int','int','boolean'],"
				+ "'argValue':[{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArg','defaultGroupAlias':'" + groupAlias + "'},'"
				+ groupAlias + "'," + JSON.toJSONString(qt) + ",true," + startIndex + "," + pageSize + ",true]}");
	}

	@SuppressWarnings("unchecked")
	private static List<Object> rows(FormDataSourceGroupResult result) {
		// A JSON round trip that turns the typed result rows into fastjson maps and lists.
		return (List<Object>) JSON.parse(JSON.toJSONString(result.dataResult));
	}

	/** 定义、预取的命令结果与用户设置各自只在客户端的md5不同时下发 */
	@Test
	void formIsOpenedWithItsDefinitionPrefetchAndUserSettings() throws Exception {
		FormWholeObject whole = open(null);
		assertTrue(whole.formObjectStandard.formXML.contains("<Form id=\"40000001\" name=\"Currency\""));
		// Exactly two data sources carry a query: 1 (Currency) and 2 (ExchangeRate).
		assertEquals(List.of("40000001_1", "40000001_2"), whole.formObjectStandard.mapQueryTable.keySet().stream().sorted().toList());
		assertTrue(whole.formObjectUserSet.mapUserQueryDefault.containsKey("40000001_2"));

		// Sends back the three md5 values just received, so the server returns null for each part
		// the client already holds.
		FormWholeObject cached = (FormWholeObject) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.GOTService',"
				+ "'methodName':'loadFormWhole','returnType':'FormWholeObject','argType':['String','String','String','String','String','String','Map'],"
				+ "'argValue':['50000001','40000001','tester','" + whole.formObjectStandard.md5 + "','" + whole.formPrefetchCommandResult.md5 + "','"
				+ whole.formObjectUserSet.md5 + "',null]}");
		assertNull(cached.formObjectStandard);
		assertNull(cached.formPrefetchCommandResult);
		assertNull(cached.formObjectUserSet);
	}

	/** 条件（*为通配符）、排序、分页（总数与一页）、连接关联表输出其字段、聚集 */
	@Test
	void dataSourceIsQueriedFilteredSortedPagedJoinedAndAggregated() throws Exception {
		QueryTable currency = queryTable("1");
		// Code FJ* matches only the two seeded currencies.
		currency.createWhereItem("Code").fieldValue = "FJ*";
		// Clearing the default order leaves Name DESC as the only sort key, giving Form B then
		// Form A.
		currency.queryOrderBy.clear();
		currency.createOrderByItem("Name").orderBy = QueryOrderByType.DESC;
		// Start index 1 with page size 1 picks the second row, Form A. maxCounts is the total of
		// 2, and recordCounts is the 1 row on this page.
		FormDataSourceGroupResult page = query("Currency", currency, 1, 1);
		assertEquals(2, page.maxCounts);
		assertEquals(1, page.recordCounts);
		assertEquals("Form A", ((Map<?, ?>) rows(page).get(0)).get("name"));

		// 汇率随币种数据源的当前记录（关联字段的值）查询，连接Currency表并按其名称过滤
		QueryTable rates = queryTable("2");
		// The first relation item carries the Currency value of the current master record, FJA.
		rates.queryRelations.get(0).fieldValue = "FJA";
		// Inner-joins Currency many-to-one. output puts the joined table's fields into each row,
		// the relation item links Currency.Code to ExchangeRate.Currency, and the where item
		// filters on Currency.Name.
		QueryTable joined = rates.joinQueryTable("Currency", QueryRelation1N.ManyToOne, QueryRelationJoinMode.InnerJoin);
		joined.output = true;
		joined.createRelationItem("Code", "Currency");
		joined.createWhereItem("Name").fieldValue = "Form A";
		List<Object> joinedRows = rows(query("ExchangeRate", rates, 0, 10));
		// FJA has two seeded rates, both belonging to Form A, so both rows pass.
		assertEquals(2, joinedRows.size());
		// A joined row is a list: the ExchangeRate map first, then the Currency map.
		List<?> first = (List<?>) joinedRows.get(0);
		assertEquals(List.of("FJA", "Form A"), List.of(((Map<?, ?>) first.get(0)).get("currency"), ((Map<?, ?>) first.get(1)).get("name")));
		// Changing the name filter to Form B drops every row, since the relation already keeps
		// only FJA rates.
		joined.queryWhere.get(0).fieldValue = "Form B";
		assertTrue(rows(query("ExchangeRate", rates, 0, 10)).isEmpty());

		// A fresh copy without the join, grouped by Currency and summing Rate: 1.5 + 2.5 = 4 in
		// one row.
		QueryTable sums = queryTable("2");
		sums.queryRelations.get(0).fieldValue = "FJA";
		sums.createGroupByItem("Currency");
		sums.createAggregationItem(QueryAggregationType.Sum, "Rate");
		List<Object> sumRows = rows(query("ExchangeRate", sums, 0, 10));
		assertEquals(1, sumRows.size());
		// compareTo ignores scale, so a sum such as 4.000000 still equals 4.
		assertEquals(0, new BigDecimal("4").compareTo(((JSONObject) sumRows.get(0)).getBigDecimal("exchangeRate_Aggregate_Sum_Rate")));
	}

	/**
	 * The first argument of the record and field methods: a CommandArg whose default group is
	 * ExchangeRate.
	 */
	private static final String COMMAND_ARG = "{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArg','defaultGroupAlias':'ExchangeRate'}";

	/** Form_Currency的一个方法，参数类型与值依次给出 */
	private static Object form(String methodName, String returnType, String argTypes, String argValues) throws Exception {
		// Builds a layerForm command for Form_Currency. argTypes and argValues are pasted in as
		// already-quoted JSON fragments, in matching order.
		return ServerCalls.call("{'classType':'layerForm','className':'Form_Currency','methodName':'" + methodName + "','returnType':'"
				+ returnType + "','argType':[" + argTypes + "],'argValue':[" + argValues + "]}");
	}

	/** 汇率数据组的记录操作，各记录以客户端的Map给出 */
	private static FormDataSourceGroupResult records(String methodName, Object records) throws Exception {
		// The records, either a list or a map keyed "1", go in the arg of a FormDataSourceGroupArg
		// for group ExchangeRate, with recordCounts 1.
		String groupArg = "{'remoteClass':'dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg','groupAlias':'ExchangeRate',"
				+ "'recordCounts':1,'arg':" + JSON.toJSONString(records) + "}";
		// doRecordRestore takes only the group argument; the other record methods take the
		// CommandArg first.
		return "doRecordRestore".equals(methodName)
				? (FormDataSourceGroupResult) form(methodName, "FormDataSourceGroupResult", "'FormDataSourceGroupArg'", groupArg)
				: (FormDataSourceGroupResult) form(methodName, "FormDataSourceGroupResult", "'CommandArg','FormDataSourceGroupArg'", COMMAND_ARG + "," + groupArg);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> record(FormDataSourceGroupResult result) {
		// dataResult is either a list, whose first element is used, or a single record.
		Object data = result.dataResult instanceof List ? ((List<?>) result.dataResult).get(0) : result.dataResult;
		return (Map<String, Object>) JSON.parse(JSON.toJSONString(data));
	}

	/** 新建（初始化、按关联字段取值）、保存（插入）、修改后再保存（更新，旧版本被拒绝）、删除、恢复已删除的记录 */
	@Test
	void recordIsCreatedInsertedUpdatedDeletedAndRestored() throws Exception {
		// doRecordNew receives Currency=FJB, the relation value that links the new record to its
		// master currency.
		Map<String, Object> created = record(records("doRecordNew", List.of(Map.of("Currency", "FJB"))));
		assertEquals("FJB", created.get("currency"));
		// recVersion -1 marks a record that is not yet in the database.
		assertEquals(-1, ((Number) created.get("recVersion")).intValue());

		created.put("rateType", 1);
		created.put("rateDate", "2026-02-01");
		created.put("rate", "7.5");
		// doRecordSave takes the records keyed by "1". The insert sets version 0 and replaces the
		// temporary recId with a new one.
		Map<String, Object> inserted = record(records("doRecordSave", Map.of("1", created)));
		assertEquals(0, ((Number) inserted.get("recVersion")).intValue());
		long recId = ((Number) inserted.get("recId")).longValue();
		assertTrue(recId != ((Number) created.get("recId")).longValue());

		inserted.put("rate", "7.6");
		// Saving the changed record updates it and raises the version to 1.
		assertEquals(1, ((Number) record(records("doRecordSave", Map.of("1", inserted))).get("recVersion")).intValue());
		inserted.put("rate", "9");
		// inserted still carries version 0 while the row is already at 1, so this save is refused
		// with Hibernate's StaleObjectStateException.
		assertThrows(StaleObjectStateException.class, () -> records("doRecordSave", Map.of("1", inserted)));
		// 恢复得到数据库中的记录
		Map<String, Object> key = Map.of("recId", recId, "recVersion", 1);
		assertEquals(0, new BigDecimal("7.6").compareTo(new BigDecimal(record(records("doRecordRestore", Map.of("1", key))).get("rate").toString())));

		// After the delete, restore finds no row and answers with recVersion "-2", given as text.
		records("doRecordDelete", Map.of("1", key));
		assertEquals("-2", record(records("doRecordRestore", Map.of("1", key))).get("recVersion"));
	}

	/** 币种字段修改：输入的代码经下拉表校验并改为引用的值，钩子取最近的汇率；不存在的代码被拒绝 */
	@Test
	void modifiedFieldIsLookedUpAndRunsItsHook() throws Exception {
		// The doFieldModified arguments are field id, field name, old value and new value, then
		// the command and group arguments. The record in the group is unsaved (version -1) and
		// dated 2026-03-01.
		String argTypes = "'String','String','Object','Object','CommandArg','FormDataSourceGroupArg'";
		String record = "{'1':{'recId':1,'recVersion':-1,'currency':'%s','rateType':0,'rateDate':'2026-03-01'}}";
		String groupArg = "{'remoteClass':'dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg','groupAlias':'ExchangeRate','recordCounts':1,'arg':%s}";
		// The typed lower-case fjb comes back as currency FJB, and the rate is filled with 7,
		// matching the seeded FJB rate type 0 of 2026-01-01.
		FormDataSourceGroupResult modified = (FormDataSourceGroupResult) form("doFieldModified", "FormDataSourceGroupResult", argTypes,
				"'ExchangeRate_Currency','Currency','','fjb'," + COMMAND_ARG + "," + String.format(groupArg, String.format(record, "fjb")));
		Map<String, Object> filled = record(modified);
		assertEquals("FJB", filled.get("currency"));
		assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(filled.get("rate").toString())));
		// The hook's first task carries the currency name, Form B.
		assertEquals("Form B", modified.commandResult.tasks.get(0).arg);

		// ZZZ has no Currency row, so the change is refused with this message.
		ERPException refused = assertThrows(ERPException.class, () -> form("doFieldModified", "FormDataSourceGroupResult", argTypes,
				"'ExchangeRate_Currency','Currency','','ZZZ'," + COMMAND_ARG + "," + String.format(groupArg, String.format(record, "ZZZ"))));
		assertEquals("引用的数据不存在", refused.getMessage());
	}

	/** 下拉列表按输入过滤、经钩子按名称排序；字段的提示取引用记录的字段；主画面经mainForm_钩子转到币种的菜单项 */
	@Test
	void lookupListsTheRelatedRecordsAndDataTipAndMainFormAnswer() throws Exception {
		// A Currency lookup query sorted by Code DESC with no where items; the input text supplies
		// the filter.
		String lookupQuery = "{'tableId':'30000001','tableName':'Currency','aliasName':'Currency','output':true,'status':'Open','relation1N':'ManyToOne',"
				+ "'relationJoinMode':'None','queryWhere':[],'queryOrderBy':[{'fieldName':'Code','orderBy':'DESC'}],'queryJoins':[],'queryRelations':[],"
				+ "'queryGroupBy':[],'queryAggregation':[],'queryFields':[]}";
		// The doLookup arguments are command, group, lookup field Code and field name Currency,
		// then input FJ* and the current record. The query follows, then a flag, start index 0,
		// page size 10 and a flag.
		FormDataSourceGroupResult lookup = (FormDataSourceGroupResult) form("doLookup", "FormDataSourceGroupResult",
				"'CommandArg','String','String','String','String','Object','Object','boolean','int','int','boolean'",
				COMMAND_ARG + ",'ExchangeRate','Code','Currency','FJ*',{'currency':'','rateType':0}," + lookupQuery + ",true,0,10,true");
		// Code DESC alone would put Form B first; the names come back as Form A, Form B because
		// the hook re-sorts them by name.
		assertEquals(List.of("Form A", "Form B"), rows(lookup).stream().map(r -> ((Map<?, ?>) r).get("name")).toList());
		// 输入完整的代码时，第一页定位到该记录所在的页
		lookup = (FormDataSourceGroupResult) form("doLookup", "FormDataSourceGroupResult",
				"'CommandArg','String','String','String','String','Object','Object','boolean','int','int','boolean'",
				COMMAND_ARG + ",'ExchangeRate','Code','Currency','FJB',{'currency':'','rateType':0}," + lookupQuery + ",true,0,1,true");
		// With a one-row page, the single row returned must be FJB itself.
		assertEquals("FJB", ((Map<?, ?>) rows(lookup).get(0)).get("code"));

		// A CommandArg whose ExchangeRate group has an FJA rate as its current record; doDataTip
		// and doMainForm read the Currency field from it.
		String currentRate = "{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArg','defaultGroupAlias':'ExchangeRate','mapGroups':{'ExchangeRate':"
				+ "{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArgGroupInfo','formId':'40000001','groupAlias':'ExchangeRate',"
				+ "'mainSourceTableName':'ExchangeRate','currentRecord':{'ExchangeRate':{'recId':1,'recVersion':0,'currency':'FJA','rateType':0}}}}}";
		// The tip is the referenced currency's code and name, joined by a comma and a space.
		assertEquals("FJA, Form A", form("doDataTip", "String", "'String','String','CommandArg'", "'ExchangeRate','Currency'," + currentRate));
		// menuItemId goes in empty and comes back as 50000001, the menu item that opens form
		// 40000001.
		assertEquals("50000001", ((OpenMainFormArg) form("doMainForm", "OpenMainFormArg", "'String','String','CommandArg','OpenMainFormArg'",
				"'ExchangeRate','Currency'," + currentRate + ",{'remoteClass':'dravedor.erp.gotmodel.form.remote.OpenMainFormArg','menuItemId':''}")).menuItemId);
	}

	/** 按钮与画面的方法以命令任务应答：FillMiddleRates为当前币种补上中间价（Job），再刷新查询 */
	@Test
	void buttonAndFormMethodAnswerWithTheirTasks() throws Exception {
		// The current Currency record is FJB, the currency FillMiddleRates works on.
		String currentCurrency = "{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArg','defaultGroupAlias':'Currency','mapGroups':{'Currency':"
				+ "{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArgGroupInfo','formId':'40000001','groupAlias':'Currency',"
				+ "'mainSourceTableName':'Currency','currentRecord':{'Currency':{'recId':1,'recVersion':0,'code':'FJB','name':'Form B'}}}}}";
		// doButtonOK is called with the button name FillMiddleRates. The answer is a fadeInfo
		// message followed by an executeQuery refresh.
		CommandResult button = (CommandResult) form("doButtonOK", "CommandResult", "'String','CommandArg'", "'FillMiddleRates'," + currentCurrency);
		assertEquals(List.of("fadeInfo", "executeQuery"), button.tasks.stream().map(task -> task.cmd).toList());
		assertEquals("FJB补上1条中间价", button.tasks.get(0).arg);

		// The form also lists this job as a remote method named buttonOK_FillMiddleRates.
		assertTrue(open(null).formObjectStandard.listRemoteMethods.stream().anyMatch(m -> "buttonOK_FillMiddleRates".equals(m.methodName)));
		// Calling it directly right after the first run adds nothing, so the count is 0.
		CommandResult again = (CommandResult) form("buttonOK_FillMiddleRates", "CommandResult", "'CommandArg'", currentCurrency);
		assertEquals("FJB补上0条中间价", again.tasks.get(0).arg);
	}
}
