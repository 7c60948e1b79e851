/*
 * Packages one solution as the app layer. pack checks the solution's entity documents against
 * their schema, sets the build properties, including the target file, runs the build and returns
 * that file. The overridden hooks settle and register the solution's dependency list, fill the lib
 * directory with the layers from sys up to the one below app, and copy the solution project's
 * non-source files into the classes directory. setpackFile must be called before pack. Only
 * framework, layer and solution dependencies are read here, and the solution itself is not added
 * to lib.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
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

public class PackSolutionLayer extends AbstractPackLayer {

	private String solutionName;

	/**
	 * Fixed APP pack type, handed to initBuildModel in the constructor.
	 */
	private final PackType packType = PackType.APP;

	/**
	 * Target archive: pack passes its absolute path to the build as package.file and returns the
	 * same object, so a null value fails in pack.
	 */
	private File packFile;

	public void setpackFile(File packFile) {
		this.packFile = packFile;
	}

	/**
	 * A null value means updateLayerInfoFile loads the list from Application.xml, and an empty
	 * list gets defaults added to it. A non-null caller list is the same object that receives
	 * those additions.
	 */
	private List<Dependency> dependencies;

	public PackSolutionLayer(String solutionName, String layerVersion, List<Dependency> dependencies) throws Exception {
		// The app layer name, which pack passes to the build as layer.name.
		this.layerName = "app";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		this.initBuildModel(this.packType);
		this.dependencies = dependencies;
	}

	@Override
	protected void updateLayerInfoFile() {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(this.solutionName);
		// Only a null list triggers reading the solution's deployed Application.xml under
		// layers/app. If that file has no dependencies element, the list stays empty.
		if (this.dependencies == null) {
			dependencies = new ArrayList<>();
			File application = new File(ProjectConstants.getBasePath(),
					"Project/Server/DravedorERP/WEB-INF/layers/app/" + this.solutionName + "/Application.xml");
			Element root = FileUtils.readFileToDocument(application).getRootElement();
			Element dependenciesEle = root.element("dependencies");
			if (dependenciesEle != null) {
				// At most one frameworkDependency is read, and a missing version child yields null
				// from elementText.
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
				// A solution may depend on other solutions, each listed by name and version parts.
				List<Element> solutionDependencies = dependenciesEle.elements("solutionDependency");
				for (Element solutionDependency : solutionDependencies) {
					String solutionName = solutionDependency.elementText("solutionName");
					String majorVersion = solutionDependency.elementText("majorVersion");
					String minorVersion = solutionDependency.elementText("minorVersion");
					String patchVersion = solutionDependency.elementText("patchVersion");
					this.dependencies
							.add(new SolutionDependency(solutionName, majorVersion, minorVersion, patchVersion));
				}
			}
		}
		// The defaults are the framework from the server version and the obj layer, each with
		// major and minor only and a null patch. No solution dependency is added here.
		if (this.dependencies.isEmpty()) {
			// 添加服务端版本信息
			VersionParser versionParser = new VersionParser(JDTPluginInfo.getServerVersion());
			this.dependencies.add(new FrameworkDependency(versionParser.getMajor(), versionParser.getMinor(), null));
			// 添加obj层信息
			LayerDefination objLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("obj");
			versionParser = new VersionParser(objLayer.getLayerVersion());
			this.dependencies.add(new LayerDependency("obj", objLayer.getLayerNamespace(), versionParser.getMajor(),
					versionParser.getMinor(), null));
		}
		// Registers the solution with its stored id, label and directory, but with the version
		// given to this packer.
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solutionDefinition.getSolutionId(),
				this.solutionName, solutionDefinition.getSolutionLabel(), this.layerVersion, this.dependencies,
				new File(solutionDefinition.getSolutionDir()));
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		// The walk starts at sys and follows getUpperLayer, stopping after the layer directly
		// below app, because app is the layer being packed.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
			// Package-mode layers are unpacked from layer_<name>.lyr into lib/<layer>; other
			// layers are compiled into lib.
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
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		// The source is the solution's layer project, app_<solutionName>.
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/app_%s", this.solutionName));
		try {
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Drops Java source and class files but keeps directories and all other files,
					// so resources keep their folder layout.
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

	@Override
	public File pack() throws Exception {
		// Validation runs before any property is set, so schema mismatches stop packing before the
		// build starts.
		this.validateSchema();
		this.setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		this.setPropertyValue("layer.name", this.layerName);
		this.setPropertyValue("solutionName", this.solutionName);
		this.setPropertyValue("package.version", this.layerVersion);
		this.setPropertyValue("package.file", this.packFile.getAbsolutePath());
		this.exeBuild();
		// Returns the same file passed to the build, without checking that the build produced it.
		return this.packFile;
	}

	private void validateSchema() {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(this.solutionName);
		// Only source-mode solutions are validated; other deployment modes skip the check.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			List<EntityType> mismatchEntityTyps = EntityType.stream().filter(entityType -> {
				// Table entities are never validated.
				if (entityType == EntityType.Table) {
					return false;
				}
				// Keeps each document of this type failing validateSchemaMatche; one failure flags
				// the whole type.
				List<? extends Map.Entry<?, ?>> entrys = solutionDefinition.getEntityDocumentMap(entityType).entrySet()
						.stream().filter(entry -> {
							return !GOTSchemaValidator.validateSchemaMatche(entityType, entry.getValue());
						}).collect(Collectors.toList());
				if (entrys.size() > 0) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
			if (!mismatchEntityTyps.isEmpty()) {
				// All failing type names go into one message, joined by 、.
				throw new RuntimeException(
						String.format("%s类型存在不符合Schema规范的实体节点",
								mismatchEntityTyps.stream().map(entityType -> entityType.name())
										.collect(Collectors.joining("、"))));
			}
		}
	}
}
