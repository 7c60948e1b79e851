/*
 * Lets the user pack one source-mode solution under a chosen version, here through an
 * ApplicationSerializer rather than a service. run builds a modal dialog with a read-only combo of
 * Source solutions and a version box prefilled with today's date, and stores both in fields. The
 * confirm button routes to this object's widgetSelected, which validates them and builds a
 * PackSolutionLayer from the name and version. It then hands that layer, along with the same name
 * and version, to packApplication. Failed validation keeps the dialog open with a message, success
 * closes it, and any thrown failure is logged and shown.
 */
package dravedor.gdt.actions.layer.solution;

import com.ibm.icu.text.SimpleDateFormat;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * One serializer is created per action instance and reused for every pack started from it.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();
    private Shell shell;
    private Button button_Confirm;
    private Combo solutionNameInput;
    private Text versionInput;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("打包方案(GPK)");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(260), SWTUtils.zoom(160));

        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("方案名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);

        // READ_ONLY restricts the choice to the listed names.
        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        List<String> sourceSolutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
        for (SolutionDefinition solutionDefinition : solutions) {
            // Only solutions in Source deployment mode are offered; all others are skipped.
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                continue;
            }

            sourceSolutions.add(solutionDefinition.getSolutionName());
        }
        solutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));
        // With at least one name the first is preselected; with none, the index stays -1 and
        // confirm stops at its first check.
        if (solutionNameInput.getItemCount() > 0) {
            solutionNameInput.select(0);
        }

        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        // Fifteen units from the right edge, matching the label's fifteen-unit left margin.
        formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
        solutionNameInput.setLayoutData(formData);

        Label versionLabel = new Label(shell, SWT.SHADOW_NONE);
        versionLabel.setText("版本号");
        formData = new FormData();
        // Twenty units below the name label and right-aligned with it, so the version box lines up
        // under the combo.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(solutionNameLabel, 0, SWT.RIGHT);
        versionLabel.setLayoutData(formData);

        versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
        // Default version is today's date as yyyyMMdd digits; the user can overwrite it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        versionInput.setText(dateFormat.format(new Date()));
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(-3), SWT.TOP);
        formData.left = new FormAttachment(solutionNameInput, 0, SWT.LEFT);
        formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        versionInput.setLayoutData(formData);

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Confirm's right edge is at 45% of the client width and cancel's left edge at 55%, so the
        // pair straddles the centre with a gap of a tenth of the width; for a 200-unit-wide client
        // area confirm ends at 90 and cancel starts at 110.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(this);

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });

        showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // getItem would throw for index -1, so the empty or unselected case is caught first.
        if (solutionNameInput.getSelectionIndex() == -1) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
            return;
        }
        String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
        // Covers a blank name present in the list.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
            return;
        }
        String version = versionInput.getText();
        // Only emptiness is checked; any non-blank text is used as the version.
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
            return;
        }
        try {
            // The layer gets the name, the version and a null third argument, and packApplication
            // receives the name and version again alongside it.
            applicationSerializer.packApplication(new dravedor.gdt.ant.PackSolutionLayer(solutionName, version, null), solutionName, version);
            MessageDialog.openInformation(shell, "提示", String.format("打包%s方案成功",solutionName));
            shell.close();
        } catch (Throwable throwable) {
            log.error(String.format("打包%s方案错误",solutionName), throwable);
            MessageDialog.openError(shell, "提示", throwable.getMessage());
        }
    }
}
