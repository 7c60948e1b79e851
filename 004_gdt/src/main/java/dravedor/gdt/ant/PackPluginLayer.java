/*
 * Packages one solution plugin as a plugin layer. pack checks the plugin's entity documents
 * against their schema, fills the build properties and runs the build. The overridden hooks supply
 * the rest: updateLayerInfoFile settles the dependency list and registers the plugin with it,
 * addLowerLayerLib fills the lib directory with the lower layers and the owning solution, and
 * completionClassesDir copies the plugin project's non-source files into the classes directory.
 * The dependency list is shared state, and once it is filled, later calls reuse it unchanged.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.JDTPluginInfo;
import dravedor.gdt.depend.VersionParser;
import dravedor.gdt.util.GOTSchemaValidator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class PackPluginLayer extends AbstractPackLayer {
	private String solutionName;
	private String pluginName;
	/**
	 * Fixed plugin pack type, handed to initBuildModel in the constructor.
	 */
	private final PackType packType = PackType.Plg;

	/**
	 * A null value means updateLayerInfoFile loads the list from ApplicationPlugin.xml, and an
	 * empty list gets defaults added to it. A non-null list from the caller is the same object
	 * that receives those additions.
	 */
	private List<Dependency> dependencies;

	public PackPluginLayer(String solutionName, String pluginName, String layerVersion, List<Dependency> dependencies)
			throws Exception {
		// The plugin layer name, which pack also passes to the build as layer.name.
		this.layerName = "plg";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		this.pluginName = pluginName;
		this.dependencies = dependencies;
		this.initBuildModel(this.packType);
	}

	@Override
	public File pack() throws Exception {
		// Validation runs first, so a plugin with mismatching entity documents throws before any
		// build property is set or the build runs.
		this.validateSchema();
		this.setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		this.setPropertyValue("layer.name", this.layerName);
		this.setPropertyValue("solutionName", this.solutionName);
		this.setPropertyValue("pluginName", this.pluginName);
		this.setPropertyValue("package.version", this.layerVersion);
		this.exeBuild();
		// The path is computed, not checked for existence: for plugin "crm" it is
		// BakProject/crm.plugin under the project base path.
		return new File(ProjectConstants.getBasePath(), String.format("BakProject/%s%s", this.pluginName, ".plugin"));
	}

	private void validateSchema() {
		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(this.pluginName);
		// Only source-mode plugins are validated; any other deployment mode skips the check
		// entirely.
		if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
			List<EntityType> mismatchEntityTyps = EntityType.stream().filter(entityType -> {
				// Table entities are never validated.
				if (entityType == EntityType.Table) {
					return false;
				}
				// Keeps each document of this type that fails validateSchemaMatche; a single
				// failing document is enough to flag the whole type.
				List<? extends Map.Entry<?, ?>> entrys = solutionPluginDefinition.getEntityDocumentMap(entityType)
						.entrySet().stream().filter(entry -> {
							return !GOTSchemaValidator.validateSchemaMatche(entityType, entry.getValue());
						}).collect(Collectors.toList());
				if (entrys.size() > 0) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
			if (!mismatchEntityTyps.isEmpty()) {
				// All failing types are reported in one exception, with their names joined by 、,
				// so two failing types yield both names in a single message.
				throw new RuntimeException(
						String.format("%s类型存在不符合Schema规范的实体节点",
								mismatchEntityTyps.stream().map(entityType -> entityType.name())
										.collect(Collectors.joining("、"))));
			}
		}
	}

	@Override
	protected void updateLayerInfoFile() {
		SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(this.pluginName);
		// Only a null list triggers reading the deployed ApplicationPlugin.xml. If that file has
		// no dependencies element, the new list stays empty and the defaults below apply.
		if (this.dependencies == null) {
			dependencies = new ArrayList<>();
			File applicationPlugin = new File(ProjectConstants.getBasePath(),
					"Project/Server/DravedorERP/WEB-INF/layers/plg/" + this.solutionName + "/" + this.pluginName
							+ "/ApplicationPlugin.xml");
			Element root = FileUtils.readFileToDocument(applicationPlugin).getRootElement();
			Element dependenciesEle = root.element("dependencies");
			if (dependenciesEle != null) {
				// At most one frameworkDependency is read. With dom4j, elementText returns null
				// for a missing child, so an absent version part becomes null.
				Element frameworkDependency = dependenciesEle.element("frameworkDependency");
				if (frameworkDependency != null) {
					String majorVersion = frameworkDependency.elementText("majorVersion");
					String minorVersion = frameworkDependency.elementText("minorVersion");
					String patchVersion = frameworkDependency.elementText("patchVersion");
					this.dependencies.add(new FrameworkDependency(majorVersion, minorVersion, patchVersion));
				}
				List<Element> layerDependencies = dependenciesEle.elements("layerDependency");
				for (Element layerDependency : layerDependencies) {
					String layer = layerDependency.elementText("layer");
					String majorVersion = layerDependency.elementText("majorVersion");
					String minorVersion = layerDependency.elementText("minorVersion");
					String patchVersion = layerDependency.elementText("patchVersion");
					this.dependencies.add(new LayerDependency(layer, layerDependency.elementText("nameSpace"),
							majorVersion, minorVersion, patchVersion));
				}
				List<Element> solutionDependencies = dependenciesEle.elements("solutionDependency");
				for (Element solutionDependency : solutionDependencies) {
					String solutionName = solutionDependency.elementText("solutionName");
					String majorVersion = solutionDependency.elementText("majorVersion");
					String minorVersion = solutionDependency.elementText("minorVersion");
					String patchVersion = solutionDependency.elementText("patchVersion");
					this.dependencies
							.add(new SolutionDependency(solutionName, majorVersion, minorVersion, patchVersion));
				}
				// Plugin dependencies name both the target solution and the plugin inside it.
				List<Element> solutionPluginDependencies = dependenciesEle.elements("solutionPluginDependency");
				for (Element solutionPluginDependencu : solutionPluginDependencies) {
					String solutionName = solutionPluginDependencu.elementText("solutionName");
					String solutionPluginName = solutionPluginDependencu.elementText("solutionPluginName");
					String majorVersion = solutionPluginDependencu.elementText("majorVersion");
					String minorVersion = solutionPluginDependencu.elementText("minorVersion");
					String patchVersion = solutionPluginDependencu.elementText("patchVersion");
					this.dependencies.add(new SolutionPluginDependency(solutionName, solutionPluginName, majorVersion,
							minorVersion, patchVersion));
				}
			}
		}
		// Defaults apply when neither the caller nor the XML gave any dependency: the framework
		// from the server version, the obj layer, and the owning solution. Each carries only major
		// and minor and a null patch, so if VersionParser yields major 3 and minor 2, the
		// framework dependency gets 3, 2 and null.
		if (this.dependencies.isEmpty()) {
			// 添加服务端版本信息
			VersionParser versionParser = new VersionParser(JDTPluginInfo.getServerVersion());
			this.dependencies.add(new FrameworkDependency(versionParser.getMajor(), versionParser.getMinor(), null));
			// 添加obj层信息
			LayerDefination objLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("obj");
			versionParser = new VersionParser(objLayer.getLayerVersion());
			this.dependencies.add(new LayerDependency("obj", objLayer.getLayerNamespace(), versionParser.getMajor(),
					versionParser.getMinor(), null));
			// 添加解决方案信息
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(this.solutionName);
			versionParser = new VersionParser(solutionDefinition.getSolutionVersion());
			this.dependencies.add(new SolutionDependency(solutionDefinition.getSolutionName(),
					versionParser.getMajor(), versionParser.getMinor(), null));
		}
		// Registers the plugin with its stored id, name, label and directory, but with the version
		// given to this packer rather than a stored one.
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(solutionPlugin.getSolutionName(),
				solutionPlugin.getId(), solutionPlugin.getName(), this.layerVersion, solutionPlugin.getLabel(),
				this.dependencies, new File(solutionPlugin.getSolutionPluginDir()));
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		// Root of the deployed layers; packaged layers are read from layer_<name>.lyr files
		// directly under it.
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		// The walk starts at sys and follows getUpperLayer. It stops after the layer whose upper
		// layer is app, so the solution itself is handled separately below.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
			// Package-mode layers are unpacked into lib/<layer>, for example obj from
			// layer_obj.lyr; other layers are compiled into lib.
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else {
				compileJarAndAddToLib(currentLayer, libDir);
			}
			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerDefination.getUpperLayer());
		}
		// 处理解决方案层
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(this.solutionName);
		// A source-mode solution is compiled into lib. Otherwise its <solutionName>.app archive
		// under layers/app is unpacked into lib/app.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			compileAppJarAndAndToLib(this.solutionName, libDir);
		} else {
			File appFile = new File(layerRoot, "app/" + this.solutionName + ".app");
			// 解压到lib文件夹
			File layerLibDir = new File(libDir, "app");
			layerLibDir.mkdirs();
			unzipLayerAndCopyToLibDir(appFile, layerLibDir);
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		// The source is the plugin's layer project, plg_<pluginName>.
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/plg_%s", this.pluginName));
		try {
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Drops Java source and class files but accepts directories and every other
					// file, so the folder structure and resources are copied.
					if (pathname.isFile() && (pathname.getName().endsWith(".java")
							|| pathname.getName().endsWith(".class"))) {
						return false;
					} else {
						return true;
					}
				}
			});
		} catch (Exception e) {
			// Copy failures are rethrown unchecked because this override declares no checked
			// exceptions.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}
	}
}
