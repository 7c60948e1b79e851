/*
 * Looks up the Java project named LayerProject in the workspace.
 */
package info.dravedor.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Java元素辅助
 */
public class JavaElementHelp {

	/**
	 * 工作空间中的分层项目（LayerProject），不存在或未打开时返回null
	 */
	public static IJavaProject getLayerProject() {
		// getProject returns a handle even for a project that does not exist, so existence and
		// open state are checked before wrapping it.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
		if (!project.exists() || !project.isOpen()) {
			return null;
		}
		return JavaCore.create(project);
	}
}
