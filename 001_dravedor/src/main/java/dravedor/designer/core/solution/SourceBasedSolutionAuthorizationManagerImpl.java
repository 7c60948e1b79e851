/*
 * Answers the designer's permission questions for solutions, based on layers and files on disk.
 * canCreate looks only at the current layer reported by LayerDefinationManager. canEdit throws for
 * an unknown solution. It returns true only when the designer's edit layer is "app", the
 * deployment mode is Source, and the model directory, its Application.xml, the GOT directory and
 * the source directory all exist. canRecycle applies exactly the canEdit rules.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码的方案权限管理
 *
 */
public class SourceBasedSolutionAuthorizationManagerImpl implements SolutionAuthorizationManager {
	/**
	 * The solution argument is not used. The result is true only for the layers "app", "ext" and
	 * "ent"; any other layer name yields false.
	 */
	@Override
	public boolean canCreate(String solution) {
		String currentLayer = ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class))
				.getCurrentLayer().getLayerName();
		if (!"app".equals(currentLayer) && !"ext".equals(currentLayer)
				&& !"ent".equals(currentLayer)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canEdit(String solution) {
		SolutionDefinitionManager solutionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// An unknown solution throws a WARN-type exception instead of returning false, so callers
		// of canEdit and canRecycle must handle it.
		if (!solutionManager.solutionExists(solution)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("系统中不存在名称为%s的方案！", solution));
		}
		// The edit layer comes from DesignerContext, whereas canCreate reads the current layer
		// from LayerDefinationManager.
		String currentLayer = ((DesignerContext) ObjectContainer.getInstance(DesignerContext.class)).getEditLayer();
		if (!"app".equals(currentLayer)) { // 状态异常
			return false;
		}
		if (solutionManager.getSolution(solution).getDeploymentMode() != SolutionDeploymentMode.Source) { // 部署方式异常
			return false;
		}
		File solutionDir = ((SolutionLocator) ObjectContainer.getInstance(SolutionLocator.class))
				.getSolutionModelDir(solution);
		if (!solutionDir.exists()) {
			return false;
		}
		// Application.xml must sit directly inside the solution's model directory.
		File solutionSignature = new File(solutionDir, "Application.xml");
		if (!solutionSignature.exists()) {
			return false;
		}

		// Each of the next directories is tested only for existence; the first missing one makes
		// the result false.
		File solutionGOTDir = ((SolutionLocator) ObjectContainer.getInstance(SolutionLocator.class))
				.getSolutionGOTDir(solution);
		if (!solutionGOTDir.exists()) {
			return false;
		}
		File solutionSrcDir = ((SolutionLocator) ObjectContainer.getInstance(SolutionLocator.class))
				.getSolutionSourceDir(solution);
		if (!solutionSrcDir.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Inherits every canEdit rule, including the exception for an unknown solution.
	 */
	@Override
	public boolean canRecycle(String solution) {
		return canEdit(solution);
	}
}
