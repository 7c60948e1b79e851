/*
 * Creates and recycles a solution's extension, both on disk and in the extension definition
 * manager. Creation checks permission, sets up the extension layer if needed, refuses duplicates
 * and existing folders, and builds the folders, Ids.xml and Extension.xml. If building throws, it
 * removes the folder. Recycling deletes the folders and then drops the extension from the manager.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 方案扩展工厂：在扩展层中为方案创建源码形式部署的扩展，回收（销毁）扩展
 */
public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {

	private static Logger log = Logger.getLogger(SolutionExtensionFactoryImpl.class);

	/**
	 * 创建扩展目录ext/&lt;方案名称&gt;（model/got、model/resource、binary/classes、binary/lib）、
	 * 号段为1的got/Ids.xml、model/Extension.xml（版本1.0.0）及源码目录，再加入扩展定义管理器。
	 * 层链中还没有扩展层时先构建扩展层。
	 */
	@Override
	public void createSolutionExtension(String solutionName) {
		// Permission comes from the SolutionExtensionAuthorizationManager bound in DesignerManager
		// and is checked before anything else.
		if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canCreate(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前层不允许为%s方案创建扩展", solutionName));
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (!layerDefinationManager.layerExists("ext")) {
			// The extension layer is set up on first use, before the duplicate check, and stays
			// even if creation later fails.
			layerDefinationManager.initExntensionLayerDefination();
		}
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		if (extensionManager.solutionExtensionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中已经存在%s方案的扩展", solutionName));
		}
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		// The extension root is the parent of the model directory the locator reports.
		File extensionDir = locator.getSolutionExtensionModelDir(solutionName).getParentFile();
		if (extensionDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("扩展目录已经存在：%s", extensionDir.getAbsolutePath()));
		}
		log.info(String.format("为%s方案创建扩展", solutionName));
		try {
			// Extensions always use segment 1, so their first Table id is 30100001.
			GOTIds.createGOTDir(locator.getSolutionExtensionGOTDir(solutionName), 1);
			locator.getSolutionExtensionResourceDir(solutionName).mkdirs();
			locator.getSolutionExtensionClassesDir(solutionName).mkdirs();
			locator.getSolutionExtensionLibDir(solutionName).mkdirs();
			// The version starts at 1.0.0, with the running framework version recorded beside it.
			ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(solutionName, "1.0.0",
					FrameworkVersion.getInstance().getVersion(), extensionDir.getAbsolutePath());
		} catch (RuntimeException e) {
			// A RuntimeException removes the half-built folder and is rethrown before the manager
			// is told about the extension.
			FileUtils.deleteQuietly(extensionDir);
			throw e;
		}
		// As with the layer source root, this folder is made after the cleanup block and is not
		// removed if resolving fails.
		locator.getSolutionExtensionSourceDir(solutionName).mkdirs();
		extensionManager.resolveSolutionExtension(extensionDir);
	}

	/**
	 * 删除扩展目录及扩展的源码工程目录，并从扩展定义管理器中移除
	 */
	@Override
	public void recycleSolutionExtension(String solutionName) {
		// Nothing beyond canRecycle is checked before deleting.
		if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canRecycle(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案的扩展不允许回收", solutionName));
		}
		log.info(String.format("回收%s方案的扩展", solutionName));
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		try {
			// The whole extension folder is deleted, not just model; the source root is deleted
			// only if it exists.
			FileUtils.deleteDirectory(locator.getSolutionExtensionModelDir(solutionName).getParentFile());
			if (locator.getSolutionExtensionSourceRootDir(solutionName).exists()) {
				FileUtils.deleteDirectory(locator.getSolutionExtensionSourceRootDir(solutionName));
			}
		} catch (IOException e) {
			// An IOException ends the call before removeSolutionExtension, so the manager keeps
			// the extension after a failed delete.
			throw new ERPException(String.format("回收%s方案的扩展出现错误", solutionName), e);
		}
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
	}
}
