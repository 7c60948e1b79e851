/*
 * Copies the dravedor tree to a temporary directory so the backup works on a copy, hosts Eclipse
 * there, registers the plugin objects and calls the private performBackup by reflection with an
 * empty target directory. The success dialog would block the call, so a timer on the same Display
 * closes it. The test then checks that there is one zip, what entries it holds, and that the Temp
 * directory is empty.
 */
package dravedor.gdt.actions;

import dravedor.gdt.EclipseHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.core.GDTManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * 备份数据字典：Eclipse安装在dravedor/副本的Eclipse目录下（内嵌的Equinox代替Eclipse），插件登记对象之后，
 * 选定目录后的performBackup把sys层的每个DataType、Enum、Table文件打包为DataDictionary_&lt;时间&gt;.zip，
 * 然后打开"导出成功"的提示框（需要显示，见README），暂存目录已删除。
 */
class BackupDictionaryTest {

	@TempDir
	Path tmp;

	/**
	 * The test body runs in its own thread under a sixty-second limit, so a dialog that is never
	 * closed fails the test instead of hanging it.
	 */
	@Test
	@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
	void dictionaryIsZippedWithEveryFile() throws Exception {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		try (EclipseHost eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), tmp.resolve("configuration"))) {
			GDTManager.registerObjects();
			File target = tmp.resolve("backup").toFile();
			target.mkdirs();

			Method performBackup = BackupDictionaryAction.class.getDeclaredMethod("performBackup", File.class);
			performBackup.setAccessible(true);
			// "导出成功"的提示框在本线程的Display上打开，由定时器关上
			Display display = Display.getDefault();
			Runnable closeDialog = new Runnable() {
				public void run() {
					// Re-arms every 200 ms until a shell is open, then closes every open shell.
					// The dialog's own event loop keeps dispatching, so the timer fires while
					// performBackup is still waiting.
					if (display.getShells().length == 0) {
						display.timerExec(200, this);
					}
					for (Shell shell : display.getShells()) {
						shell.close();
					}
				}
			};
			display.timerExec(200, closeDialog);
			performBackup.invoke(new BackupDictionaryAction(), target);
			// Disposes the Display that this thread created, so it does not outlive the test.
			display.dispose();

			File[] zips = target.listFiles();
			assertEquals(1, zips.length);
			assertTrue(zips[0].getName().matches("DataDictionary_\\d{12}\\.zip"), zips[0].getName());
			List<String> entries = new ArrayList<String>();
			try (ZipFile zip = new ZipFile(zips[0])) {
				zip.stream().filter(entry -> !entry.isDirectory()).forEach(entry -> entries.add(entry.getName()));
			}
			// Sorted so that the check does not depend on the order of entries in the zip.
			entries.sort(null);
			assertEquals(Arrays.asList("datadictionary/datatypes/CurrencyCode.xml", "datadictionary/enums/RateType.xml",
					"datadictionary/tables/Currency.xml", "datadictionary/tables/ExchangeRate.xml"), entries);
			assertEquals(0, new File(dravedorDir, "Temp").list().length);
		}
	}
}
