/*
 * Starts JDT UI on an in-memory PreferenceStore through PluginExample, opens a non-blocking
 * PreferenceDialog over the plugin's PreferenceManager and selects every node in pre-order. It
 * then edits the HQL, database capture and merge-config pages by finding their child controls by
 * type and index. Each modal rule dialog is driven by a runnable queued with asyncExec just before
 * the Add button is fired. OK is pressed in finally, and the stored values are then read back
 * through PreferenceStoreUtil and PreferenceHelp.
 */
package info.dravedor.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.osgi.PluginExample;

import info.dravedor.util.PreferenceHelp;
import info.dravedor.util.PreferenceStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * 插件的首选项页（须有显示，CI在Xvfb下运行）：按plugin.xml在首选项对话框中逐一打开，各页取值，确定后存入JDT UI的首选项存储；
 * 合并规则页的输入框拒绝空规则及重复规则并给出页的提示。数据库捕获页的截图存为target/screenshots/preference-page.png。
 */
class PreferencePagesTest {

	// 输入框等不到关闭时事件循环不返回：测试在自己的线程中运行，超时即失败
	@Test
	@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
	void eachPageOpensAndStoresItsValue() throws Exception {
		PluginExample.startJDTUI(new PreferenceStore());
		Display display = Display.getDefault();
		PreferenceManager manager = PluginExample.preferenceManager();
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		// With blocking off, open returns at once instead of running the dialog's event loop, so
		// this thread can keep driving the widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<String> errors = new ArrayList<String>();
		try {
			List<String> pages = new ArrayList<String>();
			for (IPreferenceNode node : manager.getElements(PreferenceManager.PRE_ORDER)) {
				select(dialog, node);
				// The node id is the failure message when selecting a node did not make its page
				// visible.
				assertTrue(node.getPage().getControl().isVisible(), node.getId());
				pages.add(node.getPage().getClass().getSimpleName());
			}
			// PRE_ORDER lists each parent node before its children, which fixes this order.
			assertEquals("[RootPreferencePage, HqlConfigPage, DatabaseCapture, MergeDatabasePreferencePage, MergeConfig]", pages.toString());

			Composite hql = select(dialog, manager.find("dravedor.gdt.preferences.root/dravedor.gdt.preferences.hql"));
			// setSelection sends no Selection event, unlike a user click.
			controls(hql, Button.class).get(0).setSelection(true);

			Composite capture = select(dialog, manager.find("dravedor.gdt.preferences.root/dravedor.gdt.preferences.databaseCapture"));
			List<Text> texts = controls(capture, Text.class);
			// Texts by position: the first is matched to the MySQL home and the second to the
			// database name, as the KEY_MYSQLHOME and KEY_DatabaseName assertions expect.
			texts.get(0).setText("/usr/lib/mysql");
			texts.get(1).setText("dravedor_demo");
			// Taken while the capture page is selected, so the image shows that page.
			screenshot(dialog.getShell(), new File("target/screenshots/preference-page.png"));

			Composite merge = select(dialog, manager.find("dravedor.gdt.preferences.root/dravedor.gdt.preferences.mergeDatabase/dravedor.gdt.preferences.mergeConfig"));
			// Add is taken as the first Button found depth-first on the merge page.
			Button add = controls(merge, Button.class).get(0);
			// 输入框打开后：空规则被拒绝，再输入规则并确定
			input(display, errors, "  ", "T_LOG.*", IDialogConstants.OK_ID);
			// input must be queued first: the Selection handler opens the modal rule dialog and
			// does not return until it closes, and the queued runnable is run by that dialog's
			// loop.
			add.notifyListeners(SWT.Selection, new Event());
			// 再添加同一规则：重复被拒绝，取消
			input(display, errors, "T_LOG.*", null, IDialogConstants.CANCEL_ID);
			add.notifyListeners(SWT.Selection, new Event());
		} finally {
			// Pressed in finally so the pages get OK even when an assertion above has failed.
			PluginExample.press(dialog.getShell(), IDialogConstants.OK_ID);
		}
		// One message per input call: the one for the blank rule, then the one for the duplicate.
		assertEquals("[忽略规则不允许为空!, 忽略规则重复]", errors.toString());
		assertTrue(PreferenceStoreUtil.isDynamicCheck());
		assertFalse(PreferenceStoreUtil.isHQLHighlighting());
		assertEquals("/usr/lib/mysql", PreferenceHelp.getString(PreferenceHelp.KEY_MYSQLHOME));
		assertEquals("dravedor_demo", PreferenceHelp.getString(PreferenceHelp.KEY_DatabaseName));
		// A single ignoretable entry shows the cancelled duplicate was not added.
		List<?> rules = PreferenceStoreUtil.getMergeDatabaseConfig().element("ignoretables").elements("ignoretable");
		assertEquals(1, rules.size());
		assertEquals("T_LOG.*", ((Element) rules.get(0)).attributeValue("pattern"));
		assertEquals("true", ((Element) rules.get(0)).attributeValue("enable"));
		display.dispose();
	}

	/**
	 * 在对话框的树中选中页，返回页的内容
	 */
	private Composite select(PreferenceDialog dialog, IPreferenceNode node) {
		// true reveals the node in the tree; dispatch then lets the dialog handle the selection
		// and create the page before its control is read.
		dialog.getTreeViewer().setSelection(new StructuredSelection(node), true);
		PluginExample.dispatch(dialog.getShell().getDisplay());
		// The first child of the page control is taken as the page content.
		return (Composite) ((Composite) node.getPage().getControl()).getChildren()[0];
	}

	/**
	 * 规则输入框打开后输入value，记下其提示的错误，再输入next（有时）并按下按钮
	 */
	private void input(Display display, List<String> errors, String value, String next, int buttonId) {
		// Runs later on the UI thread; every shell is scanned and only the one titled 添加规则 is
		// filled and closed by the button.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if ("添加规则".equals(shell.getText())) {
					List<Text> texts = controls(shell, Text.class);
					texts.get(0).setText(value);
					// The second Text is read right after value is set and before next, so the
					// recorded message belongs to value.
					errors.add(texts.get(1).getText());
					if (next != null) {
						texts.get(0).setText(next);
					}
					PluginExample.press(shell, buttonId);
				}
			}
		});
	}

	/**
	 * Depth-first in child order; a Composite that itself matches type is added and its children
	 * are not searched.
	 */
	private static <T extends Control> List<T> controls(Composite composite, Class<T> type) {
		List<T> controls = new ArrayList<T>();
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control)) {
				controls.add(type.cast(control));
			} else if (control instanceof Composite) {
				controls.addAll(controls((Composite) control, type));
			}
		}
		return controls;
	}

	private static void screenshot(Shell shell, File file) throws InterruptedException {
		// 等窗口画完
		for (int i = 0; i < 50; i++) {
			PluginExample.dispatch(shell.getDisplay());
			Thread.sleep(10);
		}
		file.getParentFile().mkdirs();
		Rectangle bounds = shell.getBounds();
		Image image = new Image(shell.getDisplay(), bounds.width, bounds.height);
		// A GC on the Display copies screen pixels at the shell's bounds, so anything lying over
		// the shell is captured as well.
		GC gc = new GC(shell.getDisplay());
		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		// The Image holds a native resource and is disposed once saved.
		image.dispose();
	}
}
