/*
 * Stand-in: Eclipse, the plug-in's host, is not run here. This example does Eclipse's part and no more:
 * the runtime (embedded Equinox, installed in <Dravedor dir>/Eclipse, so that PluginUtil.getBasePath()
 * gives the Dravedor dir), the Display, the started JDT UI plug-in whose preference store the plug-in's
 * pages use (kept in <Dravedor dir>/Eclipse/configuration/org.eclipse.jdt.ui.prefs), the bundle start
 * through dravedor.gdt.osgi.Activator, a preference dialog holding the plug-in's pages as plugin.xml
 * declares them (each page opened in turn, then OK), and a shell holding the database-capture view.
 * Usage (under Xvfb: xvfb-run -a java ...): PluginExample [Dravedor dir, default dravedor]
 */
package dravedor.gdt.osgi;

import info.dravedor.view.DatabaseCaptureViewPart;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.BundleContext;

/**
 * Starts embedded Equinox, then drives the plug-in by hand on one thread: the activator is
 * started, the preference dialog is walked page by page and confirmed, and the capture view is
 * shown in a shell, with the widget texts printed before stopping and exiting.
 */
public class PluginExample {

	public static void main(String[] args) throws Exception {
		File eclipseDir = new File(args.length > 0 ? args[0] : "dravedor", "Eclipse").getAbsoluteFile();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", eclipseDir.toURI().toString());
		properties.put("osgi.configuration.area", new File(eclipseDir, "configuration").toURI().toString());
		EclipseStarter.setInitialProperties(properties);
		InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
		Display display = new Display();
		File preferencesFile = new File(eclipseDir, "configuration/org.eclipse.jdt.ui.prefs");
		PreferenceStore preferences = new PreferenceStore(preferencesFile.getPath());
		if (preferencesFile.exists()) {
			preferences.load();
		}
		startJDTUI(preferences);
		// Every method of this context returns null, unlike the context Equinox gives a started
		// bundle; a method with a primitive return type, such as ungetService, would throw
		// NullPointerException through the proxy.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(PluginExample.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, arguments) -> null);
		Activator activator = new Activator();
		activator.start(context);

		// 窗口 > 首选项
		PreferenceManager manager = preferenceManager();
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
		for (IPreferenceNode node : manager.getElements(PreferenceManager.PRE_ORDER)) {
			dialog.getTreeViewer().setSelection(new StructuredSelection(node), true);
			dispatch(display);
			System.out.println("首选项页 " + node.getLabelText() + "（" + node.getPage().getClass().getName() + "）：" + fields(node.getPage().getControl()));
		}
		press(dialog.getShell(), IDialogConstants.OK_ID);
		preferences.save();

		// 窗口 > 显示视图 > 数据库捕获
		Shell shell = new Shell(display);
		shell.setText("数据库捕获");
		shell.setLayout(new FillLayout());
		new DatabaseCaptureViewPart().createPartControl(new Composite(shell, SWT.NONE));
		shell.setSize(900, 500);
		shell.open();
		dispatch(display);
		System.out.println("视图 数据库捕获：" + fields(shell));
		shell.close();

		activator.stop(context);
		display.dispose();
		EclipseStarter.shutdown();
		// 插件的RMI注册表及其检测定时器不随插件停止，JVM由宿主结束
		System.exit(0);
	}

	/**
	 * JDT UI插件已启动：插件的首选项存于其首选项存储
	 */
	public static JavaPlugin startJDTUI(final IPreferenceStore preferences) {
		// In Eclipse the framework creates this plug-in from its bundle, with a store backed by
		// the instance scope; here it is built directly and returns the given file store.
		return new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
	}

	/**
	 * 按plugin.xml的扩展点org.eclipse.ui.preferencePages建首选项页的节点，category为上级页id的路径。
	 * 工作台不在这里，各页的init(IWorkbench)不用它。
	 */
	@SuppressWarnings("unchecked")
	public static PreferenceManager preferenceManager() throws Exception {
		// 与Eclipse的首选项管理器一样，以/分隔路径（页id中有.）
		PreferenceManager manager = new PreferenceManager('/');
		for (Element page : (List<Element>) new SAXReader().read(PluginExample.class.getClassLoader().getResource("plugin.xml"))
				.selectNodes("/plugin/extension[@point='org.eclipse.ui.preferencePages']/page")) {
			IWorkbenchPreferencePage preferencePage = (IWorkbenchPreferencePage) Class.forName(page.attributeValue("class"))
					.getDeclaredConstructor().newInstance();
			preferencePage.init(null);
			preferencePage.setTitle(page.attributeValue("name"));
			PreferenceNode node = new PreferenceNode(page.attributeValue("id"), preferencePage);
			if (page.attributeValue("category") == null) {
				manager.addToRoot(node);
			} else if (!manager.addTo(page.attributeValue("category"), node)) {
				throw new IllegalArgumentException("首选项页的上级页不存在：" + page.attributeValue("category"));
			}
		}
		return manager;
	}

	/**
	 * 按下对话框的按钮（按钮的数据为其id）
	 */
	public static boolean press(Composite composite, int buttonId) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && Integer.valueOf(buttonId).equals(control.getData())) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (control instanceof Composite && press((Composite) control, buttonId)) {
				return true;
			}
		}
		return false;
	}

	public static void dispatch(Display display) {
		while (display.readAndDispatch()) {
		}
	}

	/**
	 * 控件中的标签、按钮、文本等字段
	 */
	private static String fields(Control control) {
		StringBuilder fields = new StringBuilder();
		if (control instanceof Label || control instanceof Button || control instanceof Text) {
			String text = control instanceof Label ? ((Label) control).getText()
					: control instanceof Button ? ((Button) control).getText() : ((Text) control).getText();
			fields.append(control.getClass().getSimpleName()).append("[").append(text).append("] ");
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				fields.append(fields(child));
			}
			if (!(control instanceof Shell) && control.getClass() != Composite.class) {
				fields.insert(0, control.getClass().getSimpleName() + " ");
			}
		}
		return fields.toString();
	}
}
