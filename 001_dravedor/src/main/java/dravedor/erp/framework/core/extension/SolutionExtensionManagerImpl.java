/*
 * Creates, caches and tears down solution extension instances keyed by extension name.
 * registerObjects and initialize both create the instance on first use through
 * createSolutionExtension. That method loads the class named by the definition and attaches the
 * matching Solution and definition. For Package-mode extensions it also copies the frontend folder
 * into the client layers/ext directory. destroy drops the instance from the cache and deletes that
 * client folder, and destroy() does this for every cached instance.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 方案扩展管理器
 */
public class SolutionExtensionManagerImpl implements SolutionExtensionManager {
	private static Logger log = Logger.getLogger(SolutionExtensionManagerImpl.class);

	/**
	 * Entries live from the first registerObjects or initialize call until destroy; destroy()
	 * finds each key through the definition's solution name.
	 */
	private Map<String, SolutionExtension> solutionExtensions = new HashMap<>();

	/**
	 * 注册指定方案中的托管对象
	 * @param extensionName 方案扩展名称
	 */
	@Override
	public void registerObjects(String extensionName) {
		if (solutionExtensions == null) {
			throw new ERPException("方案扩展管理器未初始化");
		}
		SolutionExtension solutionExtension = solutionExtensions.get(extensionName);
		if (solutionExtension == null) {
			// Creating lazily here and in initialize lets either call come first; the second call
			// finds the cached instance and runs only its own step.
			solutionExtension = createSolutionExtension(extensionName);
			solutionExtensions.put(extensionName, solutionExtension);
		}

		log.info(String.format("注册%s方案扩展中的托管对象", extensionName));
		solutionExtension.registerObjects();
	}

	/**
	 * 初始化指定方案扩展
	 * @param extensionName 方案扩展名称
	 */
	@Override
	public void initialize(String extensionName) {
		SolutionExtension solutionExtension = solutionExtensions.get(extensionName);
		if (solutionExtension == null) {
			solutionExtension = createSolutionExtension(extensionName);
			solutionExtensions.put(extensionName, solutionExtension);
		}

		log.info(String.format("初始化%s方案扩展", extensionName));
		solutionExtension.initialize();
	}

	/**
	 * 销毁方案扩展
	 */
	@Override
	public void destroy() {
		// Copies the values first because destroy(String) removes map entries, which would make
		// iteration over the live HashMap view fail with ConcurrentModificationException.
		SolutionExtension[] solutionExtensionsArray = solutionExtensions.values().toArray(new SolutionExtension[solutionExtensions.size()]);
		for (SolutionExtension solutionExtension : solutionExtensionsArray) {
			SolutionExtensionDefinition solutionExtensionDefinition = solutionExtension.getSolutionExtensionDefinition();
			destroy(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
		}
	}

	/**
	 * 销毁指定方案扩展实现
	 * @param extensionName 方案扩展名称
	 */
	@Override
	public void destroy(String extensionName) {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// With no definition for this name the method returns early, so a cached instance, if any,
		// is neither destroyed nor removed.
		if (!solutionExtensionDefinitionManager.solutionExtensionExists(extensionName)) {
			return;
		}

		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(extensionName);

		try {
			SolutionExtension solutionExtensionInstance = solutionExtensions.get(extensionName);
			if (solutionExtensionInstance != null) {
				solutionExtensionInstance.destroy();
			}
		} catch (Exception e) {
			log.warn(String.format("方案扩展%s销毁事件执行异常", extensionName), e);
		} finally {
			// Removal sits in finally so an extension whose destroy throws is still dropped from
			// the cache; the failure is only logged.
			solutionExtensions.remove(extensionName);
		}

		// 删除客户端资源
		if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
			// Same target path that createSolutionExtension deploys to; unlike deployment, a plain
			// file at this path is left in place.
			File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", solutionExtensionDefinition.getSolutionName()));
			if (targetFrontendDir.exists()) {
				try {
					if (targetFrontendDir.isDirectory()) {
						FileUtils.deleteDirectory(targetFrontendDir);
					}
				} catch (IOException e) {
					log.warn(String.format("删除方案扩展【%s】前端资源目录错误", solutionExtensionDefinition.getSolutionName()), e);
				}
			}
		}
	}

	private SolutionExtension createSolutionExtension(String solutionName) {
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);

		SolutionExtension solutionExtension;
		try {
			Class solutionExtensionClass = solutionExtensionDefinition.loadSolutionExtensionClass();
			// Class.newInstance needs an accessible no-argument constructor; its two checked
			// failures become ERPException, while other exceptions pass through unchanged.
			solutionExtension = (SolutionExtension) solutionExtensionClass.newInstance();
			Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
			solutionExtension.setSolution(solution);
			solutionExtension.setSolutionExtensionDefinition(solutionExtensionDefinition);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException("根据解析的方案加载实际的方案实现类时出现错误", e);
		}

		// 部署客户端资源
		if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
			File frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(), "frontend");
			if (frontendDir.exists() && frontendDir.isDirectory()) {
				// Any earlier deployment at the target, directory or file, is deleted first so
				// stale files do not remain; a delete failure is only logged and copying still
				// goes ahead.
				File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", solutionExtensionDefinition.getSolutionName()));
				if (targetFrontendDir.exists()) {
					try {
						if (targetFrontendDir.isDirectory()) {
							FileUtils.deleteDirectory(targetFrontendDir);
						} else {
							Files.delete(targetFrontendDir.toPath());
						}
					} catch (IOException e) {
						log.warn(String.format("删除方案扩展【%s】前端资源目录错误", solutionExtensionDefinition.getSolutionName()), e);
					}
				}

				targetFrontendDir.mkdirs();
				try {
					// Copy errors are logged but do not stop creation, so the extension can still
					// be returned with partial client files.
					FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
				} catch (IOException e) {
					log.warn(String.format("部署方案扩展【%s】前端资源错误", solutionExtensionDefinition.getSolutionName()), e);
				}
			}
		}

		return solutionExtension;
	}

	/**
	 * 获取指定名称的方案扩展
	 * @param extensionName 方案扩展名称
	 * @return 方案扩展对象
	 */
	@Override
	public SolutionExtension getSolutionExtension(String extensionName) {
		return solutionExtensions.get(extensionName);
	}
}
