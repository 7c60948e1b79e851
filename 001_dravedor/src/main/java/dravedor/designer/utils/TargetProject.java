/*
 * The path is computed once, at class load, from the g3.dir system property; if that property is
 * unset, the path resolves against the working directory.
 */
package dravedor.designer.utils;

import java.io.File;

/**
 * 设计器生成代码的目标工程
 */
public final class TargetProject {

	/**
	 * 服务端各层Java代码（包dravedor.erp.*）的源码目录，以"/"结尾：
	 * &lt;Dravedor目录&gt;/Project/Server/LayerProject/src/dravedor/erp/
	 */
	public static final String SERVER_PATH_JAVA = new File(System.getProperty("g3.dir"),
			"Project/Server/LayerProject/src/dravedor/erp").getAbsolutePath() + "/";

	private TargetProject() {
	}
}
