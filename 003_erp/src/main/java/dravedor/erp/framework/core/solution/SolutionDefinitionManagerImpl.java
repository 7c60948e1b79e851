/*
 * Keeps the in-memory list of solution definitions, which is loaded lazily from the solutions root
 * the first time a lookup finds it null. resolveSolutions uses haveSolutions to check whether the
 * root holds any file or directory that SolutionResolver accepts. If so, it has the resolver parse
 * the whole root; if not, it uses an empty list. The lookup, add and remove methods are
 * synchronized on this instance and match solutions by exact name, but resolveSolutions and
 * haveSolutions are not synchronized.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {
	private static Logger log = Logger
			.getLogger(SolutionDefinitionManagerImpl.class);

	/**
	 * The list is null until first resolved; each synchronized accessor checks for null and loads
	 * it before use.
	 */
	private List<SolutionDefinition> solutions;

	@Override
	public synchronized List<SolutionDefinition> getSolutions() {
		if (solutions == null) {
			resolveSolutions();
		}
		// The unmodifiable view still shows later additions and removals, because it wraps the
		// live list.
		return Collections.unmodifiableList(solutions);
	}

	@Override
	public synchronized List<SolutionDefinition> getSolutions(
			SolutionDeploymentMode mode) {
		List<SolutionDefinition> allSolutions = getSolutions();
		List<SolutionDefinition> solutionsForDeploymentMode = new ArrayList<SolutionDefinition>();
		for (SolutionDefinition solution : allSolutions) {
			if (solution.getDeploymentMode() == mode) {
				solutionsForDeploymentMode.add(solution);
			}
		}
		// The result is a fresh list, which is empty when no solution uses that mode.
		return solutionsForDeploymentMode;
	}

	@Override
	public synchronized SolutionDefinition resolveSolution(File solutionPath) {
		try {
			SolutionDefinition solutionDefinition = ObjectContainer
					.getInstance(SolutionResolver.class).resolveSolution(
							solutionPath);
			// solutionExists loads the list first if needed, so the add below never meets a null
			// list. A duplicate name is rejected, and the newly parsed definition is dropped.
			if (solutionExists(solutionDefinition.getSolutionName())) {
				throw new ERPException(String.format("方案：%s在系统中已经存在，终止操作！",
						solutionDefinition.getSolutionName()));
			}
			solutions.add(solutionDefinition);
			return solutionDefinition;
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案包异常：%s",
					solutionPath.getAbsolutePath()), e);
		}
	}

	@Override
	public synchronized SolutionDefinition removeSolution(String solutionName) {
		if (solutions == null) {
			resolveSolutions();
		}
		ListIterator<SolutionDefinition> iterator = solutions.listIterator();
		SolutionDefinition solutionDefinition;
		while (iterator.hasNext()) {
			solutionDefinition = iterator.next();
			if (solutionDefinition.getSolutionName().equals(solutionName)) {
				iterator.remove();
				// Only the first solution with a matching name is removed; the method returns null
				// when none matches.
				return solutionDefinition;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean solutionExists(String solutionName) {
		if (solutions == null) {
			resolveSolutions();
		}
		for (SolutionDefinition solution : solutions) {
			if (solution.getSolutionName().equals(solutionName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized SolutionDefinition getSolution(String solutionName) {
		if (solutions == null) {
			resolveSolutions();
		}
		for (SolutionDefinition solution : solutions) {
			if (solution.getSolutionName().equals(solutionName)) {
				return solution;
			}
		}
		// Unlike solutionExists, a missing name is an error here, thrown as a WARN ERPException.
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在系统中找不到名称为%s的方案！", solutionName));
	}

	@Override
	public boolean haveSolutions() {
		final File solutionRootDir = ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionsRoot();
		if (solutionRootDir.exists()) {
			// Each entry the resolver rejects is logged as a warning and left out; entries that
			// are neither files nor directories are left out silently.
			File[] solutions = solutionRootDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isFile()) {
						boolean isSolutionFile = ObjectContainer.getInstance(
								SolutionResolver.class).isSolutionFile(file);
						if (isSolutionFile == false) {
							log.warn(String.format(
									"方案根目录%s下存在无效的方案文件%s",
									solutionRootDir.getAbsolutePath(),
									file.getName()));
						}
						return isSolutionFile;
					} else if (file.isDirectory()) {
						boolean isSolutionDir = ObjectContainer.getInstance(
								SolutionResolver.class).isSolutionDir(file);
						if (isSolutionDir == false) {
							log.warn(String.format(
									"方案根目录%s下存在无效的方案目录%s",
									solutionRootDir.getAbsolutePath(),
									file.getName()));
						}
						return isSolutionDir;
					} else {
						return false;
					}
				}
			});
			// A null result from listFiles, which means the root could not be read, counts the
			// same as no solutions.
			if (solutions != null && solutions.length > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void resolveSolutions() {
		// A second call reloads: the plug-in resolves again after packing or destroying a solution.
		try {
			String solutionsRootPath = ObjectContainer.getInstance(
					SolutionLocator.class).getSolutionsRoot()
					.getAbsolutePath();
			log.info("解析方案集合");
			if (haveSolutions()) {
				SolutionResolver solutionResolver = ObjectContainer
						.getInstance(SolutionResolver.class);
				// The resolver's list is stored as returned, and later adds and removes change
				// that same list.
				solutions = solutionResolver
						.resolveSolutions(solutionsRootPath);
				log.info(String.format("共解析到%s个方案", solutions.size()));
			} else {
				log.info("尝试解析方案，但系统中并不包含任何方案");
				solutions = new ArrayList<SolutionDefinition>();
			}
		} catch (IOException e) {
			throw new ERPException("解析方案时出现错误！", e);
		}
	}
}
