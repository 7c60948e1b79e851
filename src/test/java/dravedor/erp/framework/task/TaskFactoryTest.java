/*
 * Checks per-data-area objects and tasks with an in-memory DataAreaManager over two data areas, a
 * and b, each backed by a small XML file in a temporary directory. The current data area comes
 * from thread-local state: the thread's session id maps to a data area name, which
 * DataAreaSwitcher sets between startUsingDataArea and endUsingDataArea. One test shows that
 * TaskManager has a separate instance per data area and none outside one. The other test starts a
 * CountingTask in every data area, cancels it in a through TaskServiceImpl, and checks that only b
 * keeps counting.
 */
package dravedor.erp.framework.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DataAreaSwitcherImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.TaskServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 账套对象与账套任务：每个账套一个实例，任务在各自账套中执行，经TaskService取消。
 */
class TaskFactoryTest {

	/**
	 * The switcher is registered and looked up under this key, so the setup and both tests must
	 * use the same value.
	 */
	private static final String SWITCHER_KEY = "6F8618FF-8B86-D011-B52D-00C06FC868FF";

	/** 每个账套中CountingTask的执行次数 */
	static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();

	public static class CountingTask extends DataAreaTask {
		@Override
		protected void execute() {
			// Counts against whichever data area is current on the executing thread, which keeps
			// the runs in a and b apart.
			String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
			runs.computeIfAbsent(dataArea, k -> new AtomicInteger()).incrementAndGet();
		}
	}

	/** 两个账套a、b；当前账套取自DataAreaSwitcher在本线程记下的账套 */
	static class TwoDataAreas implements DataAreaManager {
		/**
		 * A LinkedHashMap keeps insertion order, so getDataAreas yields a, then b.
		 */
		final Map<String, DataArea> dataAreas = new LinkedHashMap<String, DataArea>();

		public void initDataAreas() {}
		public Collection<DataArea> getDataAreas() { return dataAreas.values(); }
		public DataArea getDataArea(String name) { return dataAreas.get(name); }
		public String getCurrentDataArea() {
			// Returns null when the thread has no session id, so outside a switcher bracket there
			// is no current data area.
			String id = ThreadLocalManager.getDravedorSessionId();
			return id == null ? null : (String) ThreadLocalManager.getProperty(id);
		}
		public String getDefaultDataArea() { return "a"; }
		public void enableDataArea(String dataArea) {}
		public void disableDataArea(String dataArea) {}
	}

	@TempDir
	static File dir;

	@BeforeAll
	static void registerDataAreas() throws Exception {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DataAreaSwitcher.class, SWITCHER_KEY, new DataAreaSwitcherImpl(SWITCHER_KEY));
		TwoDataAreas manager = new TwoDataAreas();
		for (String name : new String[] { "a", "b" }) {
			File file = new File(dir, "dataArea." + name + ".xml");
			// Each file carries only the data area's label property, set to its own name.
			Files.write(file.toPath(), ("<configuration><general-configuration>"
					+ "<property name=\"dravedor.framework.data.data_area_label\">" + name + "</property>"
					+ "</general-configuration></configuration>").getBytes(StandardCharsets.UTF_8));
			manager.dataAreas.put(name, new DataArea(name, file));
		}
		ObjectContainer.registerInstance(DataAreaManager.class, manager);
		// Runs after the manager is registered, so the per-data-area registration can see both a
		// and b.
		DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
	}

	@Test
	void eachDataAreaHasItsOwnInstanceFoundThroughTheCurrentDataArea() {
		TaskManager a = ObjectContainer.getInstance(TaskManager.class, "a");
		TaskManager b = ObjectContainer.getInstance(TaskManager.class, "b");
		assertFalse(a == b);
		// Asking for TaskManager without a data area name gives no instance.
		assertEquals(null, ObjectContainer.getInstance(TaskManager.class));

		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, SWITCHER_KEY);
		// While b is in use, the current-data-area lookup returns the very instance fetched for
		// "b"; after endUsingDataArea it returns null.
		switcher.startUsingDataArea("b");
		assertSame(b, DataAreaObjectContainer.getCurrentDataAreaInstance(TaskManager.class));
		switcher.endUsingDataArea("b");
		assertEquals(null, DataAreaObjectContainer.getCurrentDataAreaInstance(TaskManager.class));
	}

	@Test
	void taskRunsInEveryDataAreaUntilCancelled() throws Exception {
		new TaskFactoryImpl().newTask(TaskScope.EveryDataArea, CountingTask.class, 0, 20);
		// Waits until both areas have run and a has run at least twice, so the cancel hits a task
		// that is already repeating.
		waitFor(() -> runs.containsKey("a") && runs.containsKey("b") && runs.get("a").get() > 1);

		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, SWITCHER_KEY);
		// TaskServiceImpl works on the current data area, so with a in use it lists only a's
		// single task.
		switcher.startUsingDataArea("a");
		TaskServiceImpl taskService = new TaskServiceImpl();
		List<DataAreaTask> tasks = taskService.getTasks();
		assertEquals(1, tasks.size());
		DataAreaTask task = tasks.get(0);
		assertTrue(taskService.cancelTask(task.getServiceId()));
		assertEquals(TaskStatus.Cancelled, task.getTaskStatus());
		assertTrue(taskService.getTasks().isEmpty());
		// After cancellation the task id is no longer listed, so a second cancel throws
		// ERPException instead of returning false.
		assertThrows(ERPException.class, () -> taskService.cancelTask(task.getServiceId()));
		switcher.endUsingDataArea("a");

		// The pause lets any run already under way in a finish before the baseline is read.
		Thread.sleep(100);
		int afterCancel = runs.get("a").get();
		// b must keep growing past three runs while a stays at its baseline, which shows the
		// cancel stopped only a's task.
		waitFor(() -> runs.get("b").get() > 3);
		Thread.sleep(100);
		assertEquals(afterCancel, runs.get("a").get());
		TaskManager b = ObjectContainer.getInstance(TaskManager.class, "b");
		assertEquals(1, b.getTasks().size());
		b.recycleTask(b.getTasks().get(0));
	}

	/**
	 * Polls every 10 ms for up to 5 s, then checks once more so that a timeout fails on the final
	 * state.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
