/*
 * Runs against a server started by ServerCalls. It seeds two currencies, RPA and RPB, with three
 * ExchangeRate rows and prints sys-layer reports through GOTService.callReport. print sends the
 * report condition XML, checks the returned "@tmp/reports/<name>_..." path and maps it into
 * FrameworkEnvironment.getTmpDir(). Each test then reads that file and deletes it.
 */
package dravedor.erp.gotmodel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.web.ServerCalls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/**
 * sys层的报表在运行中的服务器上：客户端经GOTService.callReport打印Jasper模板和jxls模板的报表，文件写在服务器的临时目录中。
 */
class ReportJobsTest {

	@BeforeAll
	static void start() throws Exception {
		ServerCalls.start();
		// Old RPA/RPB rows are deleted before inserting, so a rerun after an aborted one does not
		// duplicate rows; rates are deleted before currencies, both here and in stop().
		ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('RPA', 'RPB')", "DELETE FROM Currency WHERE Code IN ('RPA', 'RPB')",
				"INSERT INTO Currency (RecVersion, Code, Name) VALUES (0, 'RPA', 'Report A'), (0, 'RPB', 'Report B')",
				"INSERT INTO ExchangeRate (RecVersion, Currency, RateType, RateDate, Rate) VALUES (0, 'RPA', 0, '2026-01-01', 1.5),"
						+ " (0, 'RPA', 1, '2026-01-02', 2.5), (0, 'RPB', 0, '2026-01-01', 7)");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			ServerCalls.sql("DELETE FROM ExchangeRate WHERE Currency IN ('RPA', 'RPB')", "DELETE FROM Currency WHERE Code IN ('RPA', 'RPB')");
		} finally {
			ServerCalls.stop();
		}
	}

	/** 客户端打印报表，返回服务器临时目录中的报表文件 */
	private static File print(Element condition) throws Exception {
		String path = (String) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.GOTService','methodName':'callReport',"
				+ "'returnType':'String','argType':['String','CommandArg'],'argValue':[" + JSON.toJSONString(condition.asXML()) + ",null]}");
		// The returned path must start with the report's name attribute followed by an underscore
		// under @tmp/reports/.
		assertTrue(path.startsWith("@tmp/reports/" + condition.attributeValue("name") + "_"), path);
		// Stripping "@tmp/" leaves the path relative to the server's temporary directory.
		return new File(FrameworkEnvironment.getTmpDir(), path.substring("@tmp/".length()));
	}

	@Test
	void jasperReportPrintsTheRatesOfItsCurrencyToHtml() throws Exception {
		Element condition = DravedorReportHelper.getEmptyReport("ExchangeRateReport");
		// PDF is turned off and HTML on, so the output can be read back as plain text.
		condition.addAttribute("PDF", "false");
		condition.addAttribute("Html", "true");
		// The Currency parameter RPA limits the rows, so RPB's rate of 7 (printed as 7.000000)
		// must not appear.
		DravedorReportHelper.addReportField(condition, "Currency", "String", "RPA");
		File file = print(condition);
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The file is deleted before the assertions, so a failing assertion does not leave it
		// behind.
		file.delete();
		assertTrue(html.contains("RPA Report A"), html);
		// (?s) lets .* span line breaks; rate type 0 prints as the middle rate 1.500000 on Jan 1,
		// and type 1 as the buy rate 2.500000 on Jan 2, in that order.
		assertTrue(html.matches("(?s).*2026-01-01.*中间价.*1\\.500000.*2026-01-02.*买入价.*2\\.500000.*"), html);
		assertFalse(html.contains("7.000000"), html);
	}

	@Test
	void spreadsheetReportListsTheCurrencies() throws Exception {
		Element condition = DravedorReportHelper.getEmptyReport("CurrencyList");
		condition.addAttribute("PDF", "false");
		condition.addAttribute("Excel", "true");
		List<String> rows = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		File file = print(condition);
		// WorkbookFactory opens the spreadsheet file; only the first two cells of each row on the
		// first sheet are read, joined by "|".
		try (Workbook workbook = WorkbookFactory.create(file)) {
			for (Row row : workbook.getSheetAt(0)) {
				rows.add(formatter.formatCellValue(row.getCell(0)) + "|" + formatter.formatCellValue(row.getCell(1)));
			}
		}
		file.delete();
		// Row 0 is the header row: currency and name.
		assertEquals("币种|名称", rows.get(0));
		// 按代码排列
		assertTrue(rows.indexOf("RPA|Report A") > 0 && rows.indexOf("RPB|Report B") == rows.indexOf("RPA|Report A") + 1, rows.toString());
	}

	@Test
	void unknownReportIsRefused() {
		// An unknown report name is refused with an ERPException whose message names the missing
		// report class.
		ERPException e = assertThrows(ERPException.class, () -> print(DravedorReportHelper.getEmptyReport("NoSuchReport")));
		assertEquals("生成报表失败：GOT【Report】实体节点【NoSuchReport】Class类不存在", e.getMessage());
	}
}
