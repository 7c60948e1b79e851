package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies the got and resource folders of an extension's model directory into the target model
 * directory, e.g. ext/crm/model/got/forms/X.xml becomes <target>/got/forms/X.xml, the path that
 * SolutionExtensionLoaderImpl loads and rolls back. Files already in the target are overwritten.
 */
public class SolutionExtensionAggregatorImpl implements SolutionExtensionAggregator {
	private static Logger log = Logger.getLogger(SolutionExtensionAggregatorImpl.class);

	@Override
	public void aggregateSolutionExtensions(String targetDir) {
		for (SolutionExtensionDefinition solutionExtension : ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			aggregateSolutionExtension(solutionExtension, targetDir);
		}
	}

	@Override
	public void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition, String targetDir) {
		log.info(String.format("聚合%s方案扩展的模型到%s", solutionExtensionDefinition.getSolutionName(), targetDir));
		try {
			File gotDir = new File(solutionExtensionDefinition.getExtensionModelDir(), "got");
			if (gotDir.isDirectory()) {
				FileUtils.copyDirectory(gotDir, new File(targetDir, "got"), true);
			}
			File resourceDir = solutionExtensionDefinition.getExtensionResourceDir();
			if (resourceDir.isDirectory()) {
				FileUtils.copyDirectory(resourceDir, new File(targetDir, "resource"), true);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("聚合方案扩展%s的模型时出现错误！", solutionExtensionDefinition.getSolutionName()), e);
		}
	}
}
