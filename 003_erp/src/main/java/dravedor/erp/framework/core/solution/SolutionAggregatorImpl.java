package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies the got and resource folders of a solution's model directory into the target model
 * directory, e.g. app/s1/model/got/forms/X.xml becomes <target>/got/forms/X.xml. Files already in
 * the target are overwritten.
 */
public class SolutionAggregatorImpl implements SolutionAggregator {
	private static Logger log = Logger.getLogger(SolutionAggregatorImpl.class);

	@Override
	public void aggregateSolution(SolutionDefinition solutionDefinition, String targetDir) {
		log.info(String.format("聚合%s方案的模型到%s", solutionDefinition.getSolutionName(), targetDir));
		try {
			File gotDir = new File(solutionDefinition.getSolutionModelDir(), "got");
			if (gotDir.isDirectory()) {
				FileUtils.copyDirectory(gotDir, new File(targetDir, "got"), true);
			}
			File resourceDir = solutionDefinition.getSolutionResourceDir();
			if (resourceDir.isDirectory()) {
				FileUtils.copyDirectory(resourceDir, new File(targetDir, "resource"), true);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("聚合方案%s的模型时出现错误！", solutionDefinition.getSolutionName()), e);
		}
	}
}
