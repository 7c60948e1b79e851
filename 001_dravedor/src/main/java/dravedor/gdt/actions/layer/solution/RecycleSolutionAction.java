/*
 * run has an empty body, so selecting this action does nothing of its own.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;

import org.eclipse.jface.action.IAction;

public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {

    @Override
    public void run(IAction action) {
    }
}
