/*
 * Reads and switches the workspace auto-build setting; both switch methods go through
 * setAutoBuilding.
 */
package dravedor.gdt.util;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * 工作空间设置
 */
public final class EclipsePluginUtils {

	private EclipsePluginUtils() {
	}

	/**
	 * 工作空间是否开启自动构建
	 */
	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().getDescription().isAutoBuilding();
	}

	/**
	 * 关闭自动构建
	 */
	public static void disableAutomaticallyBuild() {
		setAutoBuilding(false);
	}

	/**
	 * 开启自动构建
	 */
	public static void enableAutomaticallyBuild() {
		setAutoBuilding(true);
	}

	private static void setAutoBuilding(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The changed description is written back with setDescription below, which applies the
		// setting to the workspace.
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(autoBuilding);
		try {
			workspace.setDescription(description);
		} catch (CoreException e) {
			// A failure becomes unchecked, with a message that names the direction of the switch.
			throw new RuntimeException(String.format("%s自动构建失败", autoBuilding ? "开启" : "关闭"), e);
		}
	}
}
