/*
 * Keeps the in-memory list of solution extension definitions. The list is filled lazily from the
 * extensions root on first use, then changed by resolving one new package or by removing one by
 * name. Locating, deploying, parsing and aggregating are delegated to a locator, deployer,
 * resolver and aggregator fetched from ObjectContainer. Most public methods are synchronized on
 * this instance, but resolveSolutionExtensions and haveSolutionExtensions are not. Lookups match
 * on the solution name of each definition's SolutionDefinition.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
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

public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {

	private static Logger log = Logger.getLogger(SolutionExtensionDefinitionManagerImpl.class);
	/**
	 * Null until first resolved; after that, resolveSolutionExtensions replaces it wholesale.
	 */
	private List<SolutionExtensionDefinition> solutionExtensions;

	@Override
	public synchronized List<SolutionExtensionDefinition> getSolutionExtensions() {
		if (solutionExtensions == null) {
			resolveSolutionExtensions();
		}

		// A read-only view of the live list, so later additions or removals show through it.
		return Collections.unmodifiableList(solutionExtensions);
	}

	/**
	 * 根据部署模式得到对应的方案扩展
	 */
	@Override
	public synchronized List<SolutionExtensionDefinition> getSolutionExtensions(
			SolutionExtensionDeploymentMode deploymentMode) {

		// 得到所有的方案扩展
		List<SolutionExtensionDefinition> allSolutionExtensions = getSolutionExtensions();

		// 定义一个存储符合条件的方案扩展集合
		List<SolutionExtensionDefinition> solutionExtensionsForDeploymentMode = new ArrayList<SolutionExtensionDefinition>();

		if (allSolutionExtensions != null) {
			// 将满足条件的方案扩展添加到定义的集合中

			for (SolutionExtensionDefinition solutionExtension : allSolutionExtensions) {
				// Compares the enum by identity. The result is a new mutable list, which is empty
				// if nothing matches.
				if (solutionExtension.getDeploymentMode() == deploymentMode) {
					solutionExtensionsForDeploymentMode.add(solutionExtension);
				} // if
			} // for
		} // if

		return solutionExtensionsForDeploymentMode;
	}

	/**
	 * The extension name is the file name before its last ".app.ext", so sales.app.ext gives
	 * sales. A name without that suffix makes substring throw StringIndexOutOfBoundsException.
	 */
	@Override
	public synchronized SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) {
		// 获取扩展的名称
		String solutionExtensionName = solutionExtensionPath.getName()
				.substring(0, solutionExtensionPath.getName().lastIndexOf(".app.ext"));
		SolutionExtensionDefinition solutionExtension = null;

		// 判断相同的扩展包是否已经存在
		if (solutionExtensionExists(solutionExtensionName)) {
			// A duplicate name is rejected before anything is deployed. This check also triggers
			// the initial lazy load, so solutionExtensions is non-null below.
			throw new ERPException(String.format("方案扩展：%s在系统中已经存在，终止操作！", solutionExtensionName));
		} // if
		try {

			// A package file is deployed first and then resolved from the .got package beside the
			// located model directory; for sales that is parent of model dir/sales.got. A
			// directory is resolved in place from its model directory.
			if (solutionExtensionPath.isFile()) {
				// 扩展的部署
				ObjectContainer.getInstance(SolutionExtensionDeployer.class).deploySolutionExtension(solutionExtensionPath);
				File solutionExtensionGOTDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionModelDir(solutionExtensionName);
				File solutionExtensionGOTPackage = new File(solutionExtensionGOTDir.getParentFile(), solutionExtensionName + ".got");
				solutionExtension = ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionGOTPackage);
			} else {
				File solutionExtensionGOTDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionModelDir(solutionExtensionName);
				solutionExtension = ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionGOTDir);
			} // if

			// Appended only after resolution succeeds; an IOException leaves the list unchanged.
			solutionExtensions.add(solutionExtension);
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案扩展包异常：%s", solutionExtensionName), e);
		}

		// Runs only after the extension has been added, merging it into the model directory of the
		// ext layer.
		LayerDefination solutionExtensionLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		ObjectContainer.getInstance(SolutionExtensionAggregator.class).aggregateSolutionExtension(solutionExtension, solutionExtensionLayerDefination.getLayerModelDir());
		return solutionExtension;
	}

	@Override
	public void resolveSolutionExtensions() {
		// 再次调用时重新解析：插件在打包、销毁扩展后重新解析
		try {
			// Each call rebuilds the whole list from disk, dropping any in-memory additions and
			// removals.
			File solutionExtensionsRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
			log.info("解析方案扩展包集合");
			// When the root holds no valid entry, the list becomes an empty mutable list rather
			// than staying null.
			if (haveSolutionExtensions()) {
				SolutionExtensionResolver solutionExtensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
				solutionExtensions = solutionExtensionResolver.resolveSolutionExtensions(solutionExtensionsRoot.getAbsolutePath());
				log.info(String.format("共解析到%s个方案扩展包", solutionExtensions.size()));
			} else {
				log.info("尝试解析方案扩展包，但系统中并不包含任何方案扩展包");
				solutionExtensions = new ArrayList<SolutionExtensionDefinition>();
			} // if

		} catch (IOException e) {
			throw new ERPException("解析方案扩展包时出现错误！", e);
		} // try
	}

	/**
	 * 从当前内存中删除方案
	 * 
	 * @param solutionName
	 */
	@Override
	public synchronized SolutionExtensionDefinition removeSolutionExtension(String solutionName) {
		if (solutionExtensions == null) {
			resolveSolutionExtensions();
		} // if
		// Removes and returns only the first definition with that name, and returns null when none
		// matches.
		for (ListIterator<SolutionExtensionDefinition> iter = solutionExtensions.listIterator(); iter.hasNext();) {
			SolutionExtensionDefinition extension = iter.next();
			if (extension.getSolutionDefinition().getSolutionName().equals(solutionName)) {
				iter.remove();
				return extension;
			} // if
		} // for
		return null;
	}

	/**
	 * 判断指定名称的方案扩展是否存在
	 * 
	 * @param solutionName
	 * @return 是否存在
	 */
	@Override
	public synchronized boolean solutionExtensionExists(String solutionName) {

		if (solutionExtensions == null) {
			resolveSolutionExtensions();
		} // if

		if (solutionExtensions != null) {
			for (SolutionExtensionDefinition solution : solutionExtensions) {
				if (solution.getSolutionDefinition().getSolutionName().equals(solutionName)) {
					return true;
				} // if
			} // for
		} // if

		return false;
	}

	@Override
	public synchronized SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		if (solutionExtensions == null) {
			resolveSolutionExtensions();
		} // if

		if (solutionExtensions != null) {
			for (SolutionExtensionDefinition solution : solutionExtensions) {
				if (solution.getSolutionDefinition().getSolutionName().equals(solutionName)) {
					return solution;
				} // if
			} // for
		} // if

		// Unlike solutionExtensionExists, a miss here throws a WARN ERPException instead of
		// returning a value.
		throw new ERPException(ERPExceptionType.WARN, String.format("在系统中找不到名称为%s的方案扩展包！", solutionName));
	}

	@Override
	public boolean haveSolutionExtensions() {
		// Returns true if at least one root entry is a valid extension file or directory according
		// to the resolver. Invalid entries are logged as warnings without throwing, and a missing
		// root or a null listing gives false.
		File solutionExtensionsRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
		if (solutionExtensionsRoot.exists()) {
			File[] solutionExtensions = solutionExtensionsRoot.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile()) {
						boolean isSolutionFile = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(pathname);
						if (!isSolutionFile) {
							log.warn(String.format("扩展根目录%s下存在无效的扩展文件%s", solutionExtensionsRoot.getAbsolutePath(), pathname.getName()));
						} // if
						return isSolutionFile;
					} else if (pathname.isDirectory()) {
						boolean isSolutionDir = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionDir(pathname);
						if (!isSolutionDir) {
							log.warn(String.format("扩展根目录%s下存在无效的扩展目录%s", solutionExtensionsRoot.getAbsolutePath(), pathname.getName()));
						} // if
						return isSolutionDir;
					} else {
						// An entry that is neither a file nor a directory is rejected without a
						// warning.
						return false;
					} // if
				}
			});
			if (solutionExtensions != null && solutionExtensions.length > 0) {
				return true;
			} // if
		} // if
		return false;
	}
}
