/*
 * Polls a directory named in the preferences and refreshes the matching Eclipse workspace
 * resources when files there are created, changed or deleted. startMf replaces any running
 * monitor, so it can be called again after the preference changes. The listener maps each event to
 * refresh, which finds the workspace resources for that file's location.
 */
package info.dravedor.file.monitor;

import info.dravedor.util.PreferenceHelp;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * 文件监控：监听首选项中配置的目录（fileMonitorPath），文件在Eclipse之外被修改（例如设计器保存实体）时刷新工作空间中对应的资源
 */
public class MonitorController {

	private static Logger log = Logger.getLogger(MonitorController.class);

	/**
	 * The single running monitor, or null; only the synchronized startMf replaces it.
	 */
	private static FileAlterationMonitor monitor;

	/**
	 * 启动文件监控，未配置监控目录时不启动
	 */
	public static synchronized void startMf() throws Exception {
		String path = PreferenceHelp.getString(PreferenceHelp.KEY_FILE_MONITOR_PATH);
		// The old monitor is stopped before the path is checked, so clearing the preference turns
		// monitoring off.
		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}
		if (path == null || "".equals(path.trim())) {
			return;
		}
		File directory = new File(path.trim());
		FileAlterationObserver observer = new FileAlterationObserver(directory);
		observer.addListener(new FileAlterationListenerAdaptor() {
			@Override
			public void onFileCreate(File file) {
				// A new file has no workspace resource yet, so its parent folder is refreshed to
				// pick it up; deletes are handled the same way.
				refresh(file.getParentFile());
			}

			@Override
			public void onFileChange(File file) {
				refresh(file);
			}

			@Override
			public void onFileDelete(File file) {
				refresh(file.getParentFile());
			}
		});
		// Polls every 1000 ms on the monitor's own thread.
		monitor = new FileAlterationMonitor(1000, observer);
		monitor.start();
		log.info("文件监控已启动：" + directory.getAbsolutePath());
	}

	/**
	 * 刷新工作空间中与该文件（目录）对应的资源
	 */
	private static void refresh(File file) {
		try {
			// One location can map to several resources, for example through linked folders, so
			// every match is refreshed.
			IResource[] resources = file.isDirectory()
					? ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(file.toURI())
					: ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
			for (IResource resource : resources) {
				// DEPTH_ONE refreshes the resource and its direct children.
				resource.refreshLocal(IResource.DEPTH_ONE, null);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed so the polling thread keeps running.
			log.warn("刷新资源异常：" + file.getAbsolutePath(), e);
		}
	}
}
