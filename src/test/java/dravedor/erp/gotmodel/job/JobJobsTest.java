/*
 * Runs against a server started by ServerCalls. It seeds ExchangeRate rows for the currency code
 * RJA, runs the FillMiddleRates job through JobService and again through a command with classType
 * "job", and checks the middle rates stored after each run. Rate type 0 is the middle rate read
 * back by middleRates, and types 1 and 2 are the buy and sell rates. The seeded rows persist
 * across both calls, and stop() deletes them before stopping the server.
 */
package dravedor.erp.gotmodel.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.web.ServerCalls;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * sys层的Job在运行中的服务器上：客户端经JobService列出、说明并执行Job，也可经命令的classType "job"直接执行。
 */
class JobJobsTest {

	@BeforeAll
	static void start() throws Exception {
		ServerCalls.start();
		// Deleting RJA first removes rows left by an interrupted run, which would otherwise change
		// how many middle rates the job fills.
		ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency = 'RJA'",
				// 1日有买入价、卖出价；2日只有买入价；3日三者都有
				"INSERT INTO ExchangeRate (RecVersion, Currency, RateType, RateDate, Rate) VALUES (0, 'RJA', 1, '2026-02-01', 7),"
						+ " (0, 'RJA', 2, '2026-02-01', 7.2), (0, 'RJA', 1, '2026-02-02', 7.1),"
						+ " (0, 'RJA', 0, '2026-02-03', 6.9), (0, 'RJA', 1, '2026-02-03', 6.8), (0, 'RJA', 2, '2026-02-03', 7.3)");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency = 'RJA'");
		} finally {
			ServerCalls.stop();
		}
	}

	/** 数据库中RJA的中间价，"日期 汇率" */
	private static List<Object> middleRates() {
		// Sets a random session id on the thread and stores "demo" under that id, so the query run
		// by DravedorSessionTemplate goes to the demo data area.
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		ThreadLocalManager.setProperty((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID), "demo");
		// CONCAT of date and decimal yields strings such as "2026-02-01 7.100000"; ordering by
		// RateDate makes the list comparable with a fixed expected list.
		return (List<Object>) DravedorSessionTemplate.run(() -> DAOHelper.sqlQueryToList(
				"SELECT CONCAT(RateDate, ' ', Rate) FROM ExchangeRate WHERE Currency = ? AND RateType = 0 ORDER BY RateDate", new Object[] { "RJA" }));
	}

	@Test
	void sysJobIsListedDescribedAndRun() throws Exception {
		List<Map<String, String>> jobs = (List<Map<String, String>>) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.JobService',"
				+ "'methodName':'jobs','returnType':'List','argType':[],'argValue':[]}");
		// Each job is listed as a map with exactly the keys jobName and jobDescription.
		assertTrue(jobs.contains(Map.of("jobName", "sys.FillMiddleRates", "jobDescription", "以买入价和卖出价的平均值补上缺少的中间价")), jobs.toString());

		Map<String, Object> declaration = (Map<String, Object>) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.JobService',"
				+ "'methodName':'jobDeclaration','returnType':'Map','argType':['String'],'argValue':['sys.FillMiddleRates']}");
		assertEquals("String", declaration.get("paramType"));
		assertEquals("int", declaration.get("returnType"));
		assertEquals("币种代码", declaration.get("paramDescription"));

		// Returns 1 because only Feb 1 has both buy (7) and sell (7.2) with no middle rate: Feb 2
		// lacks a sell rate and Feb 3 already has 6.9; (7 + 7.2) / 2 = 7.1.
		assertEquals(1, ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.JobService',"
				+ "'methodName':'execute','returnType':'Object','argType':['String','String','Object'],'argValue':['sys.FillMiddleRates','String','RJA']}"));
		// Feb 3 keeps 6.9 instead of (6.8 + 7.3) / 2 = 7.05, so an existing middle rate is never
		// overwritten.
		assertEquals(Arrays.asList("2026-02-01 7.100000", "2026-02-03 6.900000"), middleRates());

		// 2日补上卖出价后，命令直接调用层中的Job类
		ServerCalls.sql("INSERT INTO ExchangeRate (RecVersion, Currency, RateType, RateDate, Rate) VALUES (0, 'RJA', 2, '2026-02-02', 7.4)");
		// Uses the unqualified class name; after the new sell rate of 7.4, only Feb 2 lacks a
		// middle rate: (7.1 + 7.4) / 2 = 7.25, so again 1 row is filled.
		assertEquals(1, ServerCalls.call("{'classType':'job','className':'FillMiddleRates','methodName':'execute','returnType':'int',"
				+ "'argType':['String'],'argValue':['RJA']}"));
		assertEquals(Arrays.asList("2026-02-01 7.100000", "2026-02-02 7.250000", "2026-02-03 6.900000"), middleRates());
	}
}
