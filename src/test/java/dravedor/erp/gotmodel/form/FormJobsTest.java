package dravedor.erp.gotmodel.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.web.ServerCalls;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * sys层Currency窗体（40000001）在运行中的服务器上：客户端打开窗体、查询数据源。
 */
class FormJobsTest {

	@BeforeAll
	static void start() throws Exception {
		ServerCalls.start();
		ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('FJA', 'FJB')", "DELETE FROM Currency WHERE Code IN ('FJA', 'FJB')",
				"INSERT INTO Currency (RecVersion, Code, Name) VALUES (0, 'FJA', 'Form A'), (0, 'FJB', 'Form B')",
				"INSERT INTO ExchangeRate (RecVersion, Currency, RateType, RateDate, Rate) VALUES (0, 'FJA', 0, '2026-01-01', 1.5),"
						+ " (0, 'FJA', 1, '2026-01-02', 2.5), (0, 'FJB', 0, '2026-01-01', 7)");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('FJA', 'FJB')", "DELETE FROM Currency WHERE Code IN ('FJA', 'FJB')");
		} finally {
			ServerCalls.stop();
		}
	}

	private static FormWholeObject open(String md5Standard) throws Exception {
		return (FormWholeObject) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.GOTService',"
				+ "'methodName':'loadFormWhole','returnType':'FormWholeObject','argType':['String','String','String','String','String','String','Map'],"
				+ "'argValue':[null,'Currency','tester'," + JSON.toJSONString(md5Standard) + ",null,null,null]}");
	}

	@Test
	void formIsOpenedWithItsDefinitionPrefetchAndUserSettings() throws Exception {
		FormWholeObject whole = open(null);
		assertTrue(whole.formObjectStandard.formXML.contains("name=\"Currency\""));
		assertNotNull(whole.formPrefetchCommandResult);
		assertNotNull(whole.formObjectUserSet);
		assertNull(open(whole.formObjectStandard.md5).formObjectStandard);
	}

	@Test
	void dataSourceIsQueried() throws Exception {
		QueryTable qt = open(null).formObjectStandard.mapQueryTable.get("40000001_1");
		JSONObject query = (JSONObject) JSON.toJSON(qt);
		FormDataSourceGroupResult result = (FormDataSourceGroupResult) ServerCalls.call("{'classType':'layerForm','className':'Form_Currency',"
				+ "'methodName':'executeQuery','returnType':'FormDataSourceGroupResult','argType':['CommandArg','String','Object','boolean','int','int','boolean'],"
				+ "'argValue':[{'remoteClass':'dravedor.erp.gotmodel.form.remote.CommandArg','defaultGroupAlias':'Currency'},'Currency'," + query + ",true,0,10,true]}");
	}
}
