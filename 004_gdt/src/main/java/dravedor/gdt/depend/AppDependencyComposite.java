/*
 * Dependency panel for app packaging. setSolution reads the rows from the solution config file in
 * the solution directory and replaces any rows shown before.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.solution.SolutionConstants;
import dravedor.erp.framework.core.solution.SolutionDefinition;

import java.io.File;

import org.eclipse.swt.widgets.Composite;

/**
 * 应用打包的版本说明与依赖关系，依赖读自Application.xml
 */
public class AppDependencyComposite extends DependencyComposite {

	public AppDependencyComposite(Composite parent, int style, boolean editable) {
		super(parent, style, editable);
	}

	public void setSolution(SolutionDefinition solutionDefinition) {
		loadDependencies(new File(solutionDefinition.getSolutionDir(), SolutionConstants.SOLUTION_CONFIG_FILE));
	}
}
