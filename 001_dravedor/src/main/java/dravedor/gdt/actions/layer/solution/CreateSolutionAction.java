/*
 * Shows a small modal dialog that asks for a solution name and, when confirmed, registers the new
 * solution first with SolutionService and then with IDEProjectManager. run builds the widgets and
 * stores the shell and name box in fields. The confirm button is wired to this object's own
 * widgetSelected, which reads those fields, so it only works after run has created them. A blank
 * name or a failed step leaves the dialog open with a message, and success closes it.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateSolutionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Set anew by each run call and read by widgetSelected and the cancel handler, so both act on
     * the most recently opened dialog.
     */
    private Shell shell;
    private Button buttonConfirm;
    private Text solutionNameInput;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("创建方案");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(220), SWTUtils.zoom(120));

        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("方案名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(15));
        formData.left = new FormAttachment(0, SWTUtils.zoom(20));
        solutionNameLabel.setLayoutData(formData);

        solutionNameInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // Raising the box five units above the label's top and placing it eight units to the
        // label's right lines it up beside the text, while the right attachment stretches it to
        // ten units short of the dialog's right edge.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionNameInput.setLayoutData(formData);

        buttonConfirm = new Button(shell, SWT.PUSH);
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);
        // Confirm is handled by this class's widgetSelected below rather than by an anonymous
        // listener like cancel.
        buttonConfirm.addSelectionListener(this);

        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Right edge matches the name box and bottom matches the confirm button, so the two
        // buttons frame the row under the input.
        formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });

        showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        String solutionName = solutionNameInput.getText();
        // isBlank rejects null, empty and whitespace-only text such as three spaces; the dialog
        // stays open so the user can retype.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
            return;
        }
        try {
            // Both services are fetched from ObjectContainer on each click. The IDE step runs only
            // after the service step returns, so if it throws, the service-side creation has
            // already happened and only the error is shown.
            SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
            solutionService.createSolution(solutionName, "");
            IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
            ideProjectManager.createSolution(solutionName);

            MessageDialog.openInformation(shell, "提示", String.format("%s方案创建成功", solutionName));
            shell.close();
        } catch (Throwable throwable) {
            log.error(String.format("创建%s方案错误", solutionName), throwable);
            MessageDialog.openError(shell, "提示", throwable.getMessage());
        }
    }
}
