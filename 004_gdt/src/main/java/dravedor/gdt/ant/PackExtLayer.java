/*
 * Packs a solution's extension layer ("ext") through the build inherited from AbstractPackLayer
 * and returns the resulting .app.ext file. pack() first rejects a source-mode extension whose
 * entity documents fail the schema check, then sets the build properties and runs the build. The
 * overridden hooks supply the build's inputs. addLowerLayerLib fills the lib directory with the
 * layers from sys upward, then the solution's app and its plugins. completionClassesDir copies
 * non-code resources from the extension's source folder, and updateLayerInfoFile re-registers the
 * extension under the new version.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.GOTSchemaValidator;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class PackExtLayer extends AbstractPackLayer {

	private String solutionName;

	/**
	 * Field initialisers run before the constructor body, so initBuildModel already sees
	 * PackType.Ext.
	 */
	private final PackType packType = PackType.Ext;

	public PackExtLayer(String solutionName, String layerVersion) throws Exception {
		this.layerName = "ext";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		// Called last, after layerName, solutionName and layerVersion are set.
		this.initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception {
		// Runs before any property is set, so a schema mismatch aborts the pack before the build
		// starts.
		validateSchema();
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("solutionName", solutionName);
		setPropertyValue("package.version", layerVersion);
		this.exeBuild();
		// The path depends only on the solution name, not the version; for solution "crm" it is
		// BakProject/crm.app.ext under the base path, and it is returned without checking that the
		// build wrote it.
		File packFile = new File(ProjectConstants.getBasePath(),
				String.format("BakProject/%s%s", solutionName, ".app.ext"));
		return packFile;
	}

	private void validateSchema() {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager
				.getSolutionExtension(solutionName);
		// Only extensions deployed as source are checked; packaged ones pass with no validation.
		if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
			// Keeps each entity type, except Table, that has at least one document rejected by
			// GOTSchemaValidator; the exception message lists the failing type names joined with
			// "、".
			List<EntityType> mismatchEntityTyps = EntityType.stream().filter(entityType -> {
				if (EntityType.Table == entityType)
					return false;
				if (solutionExtensionDefinition.getEntityDocumentMap(entityType).entrySet().stream()
						.filter(entry -> !GOTSchemaValidator.validateSchemaMatche(entityType, entry.getValue()))
						.collect(Collectors.toList()).size() > 0)
					return true;
				return false;
			}).collect(Collectors.toList());

			if (!mismatchEntityTyps.isEmpty())
				throw new RuntimeException(
						String.format("%s类型存在不符合Schema规范的实体节点",
								mismatchEntityTyps.stream().map(entityType -> entityType.name())
										.collect(Collectors.joining("、"))));
		}
	}

	@Override
	protected void updateLayerInfoFile() {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager
				.getSolutionExtension(solutionName);
		SolutionExtensionDefiner definer = ObjectContainer.getInstance(SolutionExtensionDefiner.class);
		// Keeps the framework version and extension directory from the current definition and only
		// replaces the version with layerVersion.
		definer.defineSolutionExtension(solutionName, layerVersion,
				solutionExtensionDefinition.getFrameworkVersion(),
				solutionExtensionDefinition.getSolutionExtensionDir());
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		// 处理层依赖
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Walks the layer chain upward from sys, adding each layer's library before the layers
		// above it.
		LayerDefination layerDefination = layerDefinationManager.getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			// Looks the layer up again by its name, so the checks below use the manager's entry
			// for that name.
			layerDefination = layerDefinationManager.getLayer(currentLayer);
			// A packaged layer is unzipped from its deployed layer_<name>.lyr into libDir/<name>;
			// any other layer is compiled into a jar instead.
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else
				compileJarAndAddToLib(currentLayer, libDir);
			// Stops at the layer directly beneath app, so app itself is added from the solution
			// below rather than from this chain.
			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
		}
		// 添加应用
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
		// A source solution is compiled; otherwise its deployed <solution>.app is unzipped into
		// libDir/app.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)
			this.compileAppJarAndAndToLib(solutionName, libDir);
		else {
			File appFile = new File(layerRoot, "app/" + solutionName + ".app");
			File layerLibDir = new File(libDir, "app");
			layerLibDir.mkdirs();
			unzipLayerAndCopyToLibDir(appFile, layerLibDir);
		}
		// 添加方案插件
		File layerLibDir = new File(libDir, "plg");
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		// Each plugin of the solution is compiled when in source mode; otherwise its deployed
		// .plugin file is unzipped into libDir/plg.
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			if (solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
				this.compilePlgJarAndAndToLib(solutionName, solutionPlugin.getName(), libDir);
			else {
				File layerFile = new File(layerRoot,
						"plg/" + solutionName + "/" + solutionPlugin.getName() + ".plugin");
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			}
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/ext_%s", solutionName));
		try {
			// copy everything except source and compiled class files
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile()
							&& (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class")))
						return false;
					else
						return true;
				}
			});
		} catch (Exception e) {
			// Wraps a copy failure in an unchecked exception because the overridden method
			// declares no checked exceptions.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}
	}

}
