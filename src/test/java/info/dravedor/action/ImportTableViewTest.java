/*
 * Copies the dravedor tree to a temporary directory, starts an EclipseHost on its Eclipse folder,
 * registers GDT objects and opens ImportTableView with no action argument. The leave helper types
 * a table name into the TableClass editor, fires FocusOut on its inner control, then reads the
 * view's table through two private fields and returns each record as field:label. The same view is
 * reused for three names in a row, so each check also shows that the rows from the previous name
 * are replaced.
 */
package info.dravedor.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.gdt.EclipseHost;
import dravedor.gdt.core.GDTManager;

import info.dravedor.widgets.StringEditor;
import info.dravedor.widgets.Table;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 新建数据导入对话框（需要显示，见README）：插件登记对象之后打开对话框，在TableClass中输入sys层的表ExchangeRate，
 * 离开输入框时字段行列出其字段，没有自己标签的字段取其所扩展的数据类型或枚举的标签；表名找不到或大小写不同时亦然。
 */
class ImportTableViewTest {

	@TempDir
	Path tmp;

	/**
	 * getDeclaredField does not search superclasses, so name must be declared on owner's exact
	 * runtime class.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** 在TableClass中输入text，焦点离开输入框，返回字段行（字段:标签） */
	private static List<String> leave(ImportTableView view, StringEditor tableClass, String text) throws ReflectiveOperationException {
		tableClass.setText(text);
		// FocusOut goes to the child at index 1; notifyListeners runs the listeners on this thread
		// before returning, so the table is filled when the records are read.
		tableClass.getChildren()[1].notifyListeners(SWT.FocusOut, new Event());
		Table table = (Table) field(field(view, "fields"), "table");
		return table.getRecords().stream().map(record -> record[0] + ":" + record[1]).collect(Collectors.toList());
	}

	@Test
	void fieldRowsTakeTheLabelsOfWhatTheFieldsExtend() throws Exception {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		try (EclipseHost eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), tmp.resolve("configuration"))) {
			GDTManager.registerObjects();
			Display display = Display.getDefault();
			ImportTableView view = new ImportTableView();
			try {
				view.run(null);
				StringEditor tableClass = (StringEditor) field(view, "tableClass");
				List<String> fieldRows = List.of("Currency:币种", "RateType:汇率类型", "RateDate:日期", "Rate:汇率");
				assertEquals(fieldRows, leave(view, tableClass, "ExchangeRate"));
				// 找不到的表名留下空的字段行；大小写不同的表名取该表，TableClass改为表自己的写法
				assertEquals(List.of(), leave(view, tableClass, "ExchangeRates"));
				assertEquals(fieldRows, leave(view, tableClass, "exchangerate"));
				assertEquals("ExchangeRate", tableClass.getText());
			} finally {
				// The view and the display are disposed before EclipseHost is closed by the
				// try-with-resources.
				view.dispose();
				display.dispose();
			}
		}
	}
}
