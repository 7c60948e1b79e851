/*
 * Packs a solution's compiled output. The static packBinary holds the shared logic, which the
 * plugin and extension packers also call with their own names and directories.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 方案的binary/classes打包为&lt;方案名称&gt;.jar，binary/lib中的Jar包复制到lib目录，
 * 即包部署的方案加载时所读的binary结构
 */
public class SolutionSourcePackerImpl implements SolutionSourcePacker {

	@Override
	public void packSolutionSource(String solutionName, File targetPath) {
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		packBinary(solutionName, solutionLocator.getSolutionClassesDir(solutionName),
				solutionLocator.getSolutionLibDir(solutionName), targetPath);
	}

	/**
	 * 把classes目录打包为targetPath/&lt;name&gt;.jar，并把lib目录复制为targetPath/lib
	 */
	public static void packBinary(String name, File classesDir, File libDir, File targetPath) {
		// A missing classes directory raises a WARN error, while a missing lib directory is
		// allowed and just leaves targetPath/lib empty.
		if (!classesDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("不存在%s的编译输出目录：%s", name, classesDir.getAbsolutePath()));
		}
		targetPath.mkdirs();
		try {
			// Entries are added with an empty prefix, so class packages start at the jar root; for
			// example, name a.b writes a.b.jar.
			ZipUtil.zipFiles(new File(targetPath, name + ".jar"), "", classesDir.listFiles());
			File targetLibDir = new File(targetPath, "lib");
			targetLibDir.mkdirs();
			if (libDir.isDirectory()) {
				FileUtils.copyDirectory(libDir, targetLibDir, true);
			}
		} catch (IOException e) {
			// An IOException from either zipping or copying is wrapped, with the name in the
			// message and the original kept as the cause.
			throw new ERPException(String.format("打包%s的Java资源时出现错误！", name), e);
		}
	}
}
