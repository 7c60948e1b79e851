/*
 * Base class with no-op implementations of the workbench action-delegate and SWT
 * selection-listener methods, plus a per-class logger and a helper that centres a shell on its own
 * monitor and opens it.
 */
package dravedor.gdt.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 工作台窗口动作的基类：IWorkbenchWindowActionDelegate与SelectionListener的空实现，
 * 子类只覆盖run及所需的选择事件；对话框通过showInScreenCenter居中打开。
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	/**
	 * getClass() makes the logger carry the name of the concrete subclass.
	 */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public void run(IAction action) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * 将窗口移到其所在显示器的中央并打开
	 */
	protected void showInScreenCenter(Shell shell) {
		Monitor monitor = shell.getMonitor();
		Rectangle screen = monitor.getBounds();
		Rectangle bounds = shell.getBounds();
		// Uses integer division on the shell's own monitor: a monitor 1920 wide at x 1920 and a
		// shell 800 wide give x = 1920 + 560 = 2480.
		shell.setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
		shell.open();
	}
}
