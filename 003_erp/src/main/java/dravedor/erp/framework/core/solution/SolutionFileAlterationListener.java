/*
 * Forwards only file-creation events from the commons-io monitor: each new file is logged and
 * passed to the container's SolutionChangeListener, and the adaptor ignores other events.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

public class SolutionFileAlterationListener extends
		FileAlterationListenerAdaptor {
	private static Logger log = Logger
			.getLogger(SolutionFileAlterationListener.class);

	@Override
	public void onFileCreate(File file) {
		log.info("[新建]：" + file.getAbsolutePath());
		ObjectContainer.getInstance(SolutionChangeListener.class)
				.onSolutionPackageCreate(file);
	}
}
