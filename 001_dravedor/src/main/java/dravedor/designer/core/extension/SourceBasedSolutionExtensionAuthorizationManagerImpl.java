/*
 * Decides whether a source-deployed solution extension may be created, edited or recycled. It
 * reads the current layer from LayerDefinationManager, the edit layer from DesignerContext, the
 * extension definition from SolutionExtensionDefinitionManager and the extension's directories
 * from SolutionExtensionLocator. Recycling uses exactly the same test as editing.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码的方案扩展权限管理，同SourceBasedSolutionAuthorizationManagerImpl：
 * 当前层为方案层、方案插件层或扩展层时可为已有方案创建扩展；编辑层为扩展层、源码形式部署，
 * 且扩展定义文件、GOT目录及源码目录都存在的扩展可编辑、可回收
 */
public class SourceBasedSolutionExtensionAuthorizationManagerImpl implements SolutionExtensionAuthorizationManager {

	@Override
	public boolean canCreate(String solutionName) {
		String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		// Creation is refused unless the current layer name is app, plg or ext; the solution's
		// existence is checked only after that.
		if (!"app".equals(currentLayer) && !"plg".equals(currentLayer) && !"ext".equals(currentLayer)) {
			return false;
		}
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName);
	}

	@Override
	public boolean canEdit(String solutionName) {
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// An unknown extension raises a WARN exception instead of returning false, so callers of
		// both canEdit and canRecycle must handle it.
		if (!extensionManager.solutionExtensionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在%s方案的扩展！", solutionName));
		}
		// The edit layer is compared as a plain string, so a null edit layer also yields false.
		if (!"ext".equals(ObjectContainer.getInstance(DesignerContext.class).getEditLayer())) { // 状态异常
			return false;
		}
		if (extensionManager.getSolutionExtension(solutionName).getDeploymentMode() != SolutionExtensionDeploymentMode.Source) { // 部署方式异常
			return false;
		}
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		// The file checks run in a fixed order: definition file, then GOT directory, then source
		// directory; the first one missing returns false.
		if (!new File(locator.getSolutionExtensionModelDir(solutionName), "Extension.xml").exists()) {
			return false;
		}
		if (!locator.getSolutionExtensionGOTDir(solutionName).exists()) {
			return false;
		}
		if (!locator.getSolutionExtensionSourceDir(solutionName).exists()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canRecycle(String solutionName) {
		// Because this delegates to canEdit, a missing extension throws here too rather than
		// returning false.
		return canEdit(solutionName);
	}
}
