/*
 * Creates and recycles source-deployed solutions. createSolution checks permission and makes sure
 * the solution layer exists. It then rejects duplicate names and existing directories, builds the
 * directory tree and definition files with rollback on failure, and finally registers the
 * solution. recycleSolution finds the solution by id, checks permission, deletes its directories
 * and removes it from SolutionDefinitionManager.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionConstants;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 方案工厂：在方案层中创建源码形式部署的方案，回收（销毁）方案
 */
public class SolutionFactoryImpl implements SolutionFactory {

	private static Logger log = Logger.getLogger(SolutionFactoryImpl.class);

	/**
	 * 创建方案目录app/&lt;方案名称&gt;（model/got、model/resource、binary/classes、binary/lib）、
	 * 方案的got/Ids.xml、方案定义文件（方案目录及model目录中各一份）及源码目录，再加入方案定义管理器。
	 * 层链中还没有方案层时先构建方案层。
	 */
	@Override
	public void createSolution(SolutionDefinition solution) {
		String solutionName = solution.getSolutionName();
		if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canCreate(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前层不允许创建方案%s", solutionName));
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The solution layer is built on demand, before any lookup in the solution manager.
		if (!layerDefinationManager.layerExists(LayerConstants.SOLUTION_LAYER)) {
			layerDefinationManager.initSolutionLayerDefination();
		}
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		if (solutionDefinitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中已经存在%s方案", solutionName));
		}
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		File solutionDir = solutionLocator.getSolutionRootDir(solutionName);
		// The existing-directory check catches folders on disk that the manager does not know
		// about.
		if (solutionDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("方案目录已经存在：%s", solutionDir.getAbsolutePath()));
		}
		log.info(String.format("创建方案%s", solutionName));
		try {
			GOTIds.createGOTDir(solutionLocator.getSolutionGOTDir(solutionName), 0);
			solutionLocator.getSolutionResourceDir(solutionName).mkdirs();
			solutionLocator.getSolutionClassesDir(solutionName).mkdirs();
			solutionLocator.getSolutionLibDir(solutionName).mkdirs();
			// The definer writes the definition file into the solution root; the next step copies
			// it into the model directory so both copies hold the same content.
			ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solutionDir.getAbsolutePath(), solution);
			FileUtils.copyFile(new File(solutionDir, SolutionConstants.SOLUTION_CONFIG_FILE),
					new File(solutionLocator.getSolutionModelDir(solutionName), SolutionConstants.SOLUTION_CONFIG_FILE));
		} catch (RuntimeException | IOException e) {
			// 方案未定义成功时不留下半成品的方案目录
			FileUtils.deleteQuietly(solutionDir);
			// Runtime exceptions are rethrown unchanged, while an IOException from the copy is
			// wrapped in an ERPException that keeps the cause.
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new ERPException(String.format("创建方案%s出现错误", solutionName), e);
		}
		// The source directory is created after the rollback block, so a failure from here on does
		// not remove the solution directory.
		solutionLocator.getSolutionSourceDir(solutionName).mkdirs();
		// Registration is the last step, so a failed creation never reaches the manager.
		solutionDefinitionManager.resolveSolution(solutionDir);
	}

	/**
	 * 删除方案目录及方案的源码工程目录，并从方案定义管理器中移除
	 */
	@Override
	public void recycleSolution(String solutionId) {
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solution = null;
		// Lookup is by id, not by name; the loop has no break, so the last definition with a
		// matching id is used.
		for (SolutionDefinition definition : solutionDefinitionManager.getSolutions()) {
			if (definition.getSolutionId().equals(solutionId)) {
				solution = definition;
			}
		}
		if (solution == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在id为%s的方案", solutionId));
		}
		String solutionName = solution.getSolutionName();
		if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canRecycle(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案不允许回收", solutionName));
		}
		log.info(String.format("回收方案%s", solutionName));
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		try {
			// The root directory is deleted first; the source root is optional and is deleted only
			// if it exists.
			FileUtils.deleteDirectory(solutionLocator.getSolutionRootDir(solutionName));
			if (solutionLocator.getSolutionSourceRootDir(solutionName).exists()) {
				FileUtils.deleteDirectory(solutionLocator.getSolutionSourceRootDir(solutionName));
			}
		} catch (IOException e) {
			throw new ERPException(String.format("回收方案%s出现错误", solutionName), e);
		}
		// The solution is removed from the manager only after both deletions succeed; an
		// IOException leaves it registered.
		solutionDefinitionManager.removeSolution(solutionName);
	}
}
