/*
 * Creates solutions and solution extensions through factories taken from ObjectContainer, and
 * packs them under a version the caller chooses. createSolution builds a new SolutionDefinition
 * and fills its layer dependencies by walking down the layer chain from the current layer.
 * packSolution copies a stored definition with the new version, writes that copy into the
 * solution's own directory, and then hands the solution to the serializer with BakProject as the
 * target. The extension methods follow the same define-then-pack order, but leave the paths to the
 * extension definer and serializer.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 方案服务：创建方案、方案扩展，以及以给定版本打包方案（BakProject/&lt;方案名称&gt;.app）和
 * 方案扩展（BakProject/&lt;方案名称&gt;.app.ext）
 */
public class SolutionServiceImpl implements SolutionService {

	/**
	 * 以newSolutionName（为空时以oldSolutionName）为名称创建方案：新的方案id，版本1.0.0，
	 * 方案类为&lt;方案名称&gt;.layers.app.core.Application，依赖方案层之下的各层及其版本
	 */
	@Override
	public void createSolution(String oldSolutionName, String newSolutionName) {
		// isBlank treats null, empty and whitespace-only names the same, so a new name of "  "
		// falls back to oldSolutionName.
		String solutionName = StringUtils.isBlank(newSolutionName) ? oldSolutionName : newSolutionName;
		SolutionDefinition solution = new SolutionDefinition();
		solution.setSolutionId(UUID.randomUUID().toString().toUpperCase());
		solution.setSolutionName(solutionName);
		solution.setSolutionDescription(solutionName);
		solution.setSolutionVersion("1.0.0");
		solution.setFrameworkVersion(FrameworkVersion.getInstance().getVersion());
		// For a solution named sales this gives sales.layers.app.core.Application.
		solution.setSolutionClass(String.format("%s.layers.app.core.Application", solutionName));
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		// Starts at the current layer and steps to each lower layer. The loop ends only when a
		// layer reports NO_MORE_LAYER as its lower layer, so the current layer is checked first.
		while (true) {
			String layerName = layer.getLayerName();
			// The solution, solution extension and plg layers are not recorded as dependencies;
			// every other layer on the chain is.
			if (!LayerConstants.SOLUTION_LAYER.equals(layerName) && !"plg".equals(layerName)
					&& !LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)) {
				SolutionLayerDependency layerDependency = new SolutionLayerDependency();
				layerDependency.setLayerName(layerName);
				layerDependency.setLayerVersion(layer.getLayerVersion());
				// Inserting at the front reverses the walk order. If current layer A sits over B,
				// which sits over C, the list ends as C, B, A, with the lowest layer first.
				solution.getLayerDependencies().add(0, layerDependency);
			}
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
				break;
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
		ObjectContainer.getInstance(SolutionFactory.class).createSolution(solution);
	}

	/**
	 * 以toSolutionName为版本重新生成方案定义文件，再把方案打包到BakProject目录
	 */
	@Override
	public void packSolution(String fromSolutionName, String toSolutionName) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(fromSolutionName);
		SolutionDefinition packSolution = new SolutionDefinition();
		packSolution.setSolutionId(solution.getSolutionId());
		packSolution.setSolutionName(solution.getSolutionName());
		packSolution.setSolutionDescription(solution.getSolutionDescription());
		packSolution.setSolutionVersion(toSolutionName);
		// The framework version stays the one stored with the solution. packSolutionExtension
		// differs: it stamps the running version.
		packSolution.setFrameworkVersion(solution.getFrameworkVersion());
		packSolution.setSolutionClass(solution.getSolutionClass());
		// Both lists receive the same dependency objects that the stored definition holds; the
		// objects are not copied.
		packSolution.getLayerDependencies().addAll(solution.getLayerDependencies());
		packSolution.getGOTDependencies().addAll(solution.getGOTDependencies());
		// The definition is written into the solution's existing directory, not into BakProject,
		// and this happens before the pack step.
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solution.getSolutionDir(), packSolution);
		ObjectContainer.getInstance(SolutionSerializer.class).packSolution(fromSolutionName, getBakProjectDir());
	}

	/**
	 * Delegates entirely to the extension factory; unlike createSolution, no definition is
	 * prepared here.
	 */
	@Override
	public void createSolutionExtension(String oldSolutionName) {
		ObjectContainer.getInstance(SolutionExtensionFactory.class).createSolutionExtension(oldSolutionName);
	}

	/**
	 * 以toSolutionName为版本重新生成扩展定义文件，再把扩展打包为BakProject/&lt;方案名称&gt;.app.ext
	 */
	@Override
	public void packSolutionExtension(String fromSolutionName, String toSolutionName) {
		SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(fromSolutionName);
		// The version written is the running framework version, not one read from the stored
		// extension. The stored extension supplies only its directory.
		ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(fromSolutionName, toSolutionName,
				FrameworkVersion.getInstance().getVersion(), solutionExtension.getSolutionExtensionDir());
		// No target directory is passed, so the serializer decides where the pack goes.
		ObjectContainer.getInstance(SolutionExtensionSerializer.class).packSolutionExtension(fromSolutionName);
	}

	/**
	 * Resolved on every call under the Dravedor directory; the directory is not created here.
	 */
	private File getBakProjectDir() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
	}
}
