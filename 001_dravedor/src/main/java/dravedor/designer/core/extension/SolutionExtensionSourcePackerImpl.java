/*
 * Packs a solution extension's compiled output by passing the extension's classes and lib
 * directories, taken from the SolutionExtensionLocator, to SolutionSourcePackerImpl.packBinary.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;

import java.io.File;

/**
 * 扩展的binary/classes打包为&lt;方案名称&gt;.ext.jar（包部署的扩展加载的Jar包），binary/lib复制到lib目录
 */
public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {

	@Override
	public void packSolutionExtensionSource(String solutionName, File targetPath) {
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		// The .ext suffix keeps this jar's name apart from the jar packBinary would write for the
		// solution itself; for example, solution a.b gives a.b.ext.jar rather than a.b.jar.
		SolutionSourcePackerImpl.packBinary(solutionName + ".ext", locator.getSolutionExtensionClassesDir(solutionName),
				locator.getSolutionExtensionLibDir(solutionName), targetPath);
	}
}
