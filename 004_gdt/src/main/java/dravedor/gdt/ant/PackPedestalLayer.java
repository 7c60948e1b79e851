/*
 * Packs a pedestal layer with the build inherited from AbstractPackLayer. In single mode it
 * validates source-mode entity documents and builds one .lyr at packFile. In multi-layer mode it
 * builds this layer into a temporary folder and adds a .lyr for each lower layer down to the
 * bottom marker, packing source layers recursively through the second constructor. It then zips
 * them all into a .lyrs. The hooks feed the build: addLowerLayerLib supplies the libraries of the
 * layers below, updateLayerInfoFile redefines the layer with its new version and dependencies, and
 * completionClassesDir copies non-code resources.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.JDTPluginInfo;
import dravedor.gdt.depend.VersionParser;
import dravedor.gdt.util.GOTSchemaValidator;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class PackPedestalLayer extends AbstractPackLayer {

	/**
	 * Unboxed by pack(), so it must be non-null; the second constructor always sets it to false.
	 */
	private Boolean multiLayer;

	private final PackType packType = PackType.Pedestal;

	/**
	 * Target of the single-layer build; the first constructor derives it as
	 * BakProject/layer_<name>_<version>.lyr, and the second takes it from the caller.
	 */
	private File packFile;

	/**
	 * Stays null when built through the second constructor, which makes updateLayerInfoFile read
	 * the dependencies from the deployed Layer.xml.
	 */
	private List<Dependency> dependencies;

	public PackPedestalLayer(String layerName, String layerVersion, Boolean multiLayer, List<Dependency> dependencies)
			throws Exception {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.multiLayer = multiLayer;
		this.dependencies = dependencies;
		this.initBuildModel(packType);
		packFile = new File(ProjectConstants.getBasePath().getAbsolutePath(),
				String.format("BakProject/layer_%s_%s.lyr", layerName, layerVersion));
	}

	/**
	 * Used for the recursive packing of lower source layers: single-layer mode, with the output
	 * written to the given file.
	 */
	public PackPedestalLayer(String layerName, String layerVersion, File packFile) throws Exception {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.multiLayer = false;
		this.initBuildModel(packType);
		this.packFile = packFile;
	}

	@Override
	public File pack() throws Exception {
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("package.version", layerVersion);
		if (multiLayer) {
			// A random UUID gives each multi-layer pack its own folder, which is deleted after
			// zipping.
			File tempDir = new File(ProjectConstants.getBasePath(), "Temp/" + UUID.randomUUID().toString());
			tempDir.mkdirs();

			File packLyr = new File(tempDir, String.format("layer_%s.lyr", layerName));
			// Redirects the build output into the temp folder so this layer is zipped together
			// with its lower layers.
			setPropertyValue("package.file", packLyr.getAbsolutePath());
			this.exeBuild();

			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerName);
			File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
			// walk down the lower layers until the bottom marker is reached
			while (layerDefination != null) {
				// "Dravedor_ERP_No_More_Layer" marks the bottom. Each layer above it is either
				// packed from source into tempDir or copied from its deployed .lyr under layers.
				String lowerLayer = layerDefination.getLowerLayer();
				// Example: for a chain X over Y over sys, where sys's lower layer is the marker,
				// the loop adds layer_Y.lyr and layer_sys.lyr next to layer_X.lyr and then stops.
				if (lowerLayer.equals("Dravedor_ERP_No_More_Layer"))
					break;

				layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);

				if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
					File lyrFile = new File(tempDir, "layer_" + layerDefination.getLayerName() + ".lyr");
					// The nested instance runs in single mode, so it validates and builds that
					// layer straight into tempDir.
					PackPedestalLayer pedestalLayer = new PackPedestalLayer(lowerLayer,
							layerDefination.getLayerVersion(), lyrFile);
					pedestalLayer.pack();
				} else {
					// A layer that is not in source mode is copied unchanged from its deployed
					// .lyr under WEB-INF/layers.
					File lyrFile = new File(layerRoot, "layer_" + layerDefination.getLayerName() + ".lyr");
					FileUtils.copyFileToDirectory(lyrFile, tempDir);
				}
			}

			File destFile = new File(ProjectConstants.getBasePath().getAbsolutePath(),
					String.format("BakProject/layer_%s_%s.lyrs", layerName, layerVersion));
			// Every file in tempDir goes into the archive; for layer "ind" at version "2.1" it is
			// BakProject/layer_ind_2.1.lyrs.
			ZipUtils.zipFiles(destFile, Arrays.asList(tempDir.listFiles()));
			FileUtils.deleteDirectory(tempDir);
			return destFile;
		} else {
			// Only the single-layer path validates here; nested packs of lower source layers reach
			// this branch themselves.
			validateSchema();
			setPropertyValue("package.file", packFile.getAbsolutePath());
			this.exeBuild();
			return packFile;
		}
	}

	private void validateSchema() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
		if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
			List<EntityType> mismatchEntityTyps = EntityType.stream().filter(entityType -> {
				if (EntityType.Table == entityType)
					return false;
				if (layerDefination.getEntityDocumentMap(entityType).entrySet().stream()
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
	protected void addLowerLayerLib(File libDir) throws Exception {
		// sys has nothing beneath it, so it gets no lower-layer libraries.
		if (layerName.equals("sys"))
			return;

		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			// Looks the layer up again by name, so the mode check uses the manager's entry for
			// that name.
			layerDefination = layerDefinationManager.getLayer(currentLayer);
			// A packaged layer is unzipped from its deployed .lyr into libDir/<name>; any other
			// layer is compiled into a jar.
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else
				compileJarAndAddToLib(currentLayer, libDir);
			// Stops after the layer directly beneath this one, so the layers from sys up to it are
			// added but this layer itself is not.
			if (layerDefination.getUpperLayer().equals(layerName))
				break;
			layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
		}
	}

	@Override
	protected void updateLayerInfoFile() {
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		// Only a null list triggers reading Layer.xml; an empty list passed to the first
		// constructor skips this and goes to the defaults below.
		if (dependencies == null) {
			dependencies = new ArrayList<>();
			File applicationPlugin = new File(ProjectConstants.getBasePath(),
					"Project/Server/DravedorERP/WEB-INF/layers/" + layerName + "/Layer.xml");
			Element root = FileUtils.readFileToDocument(applicationPlugin).getRootElement();
			Element dependenciesEle = root.element("dependencies");
			// A missing dependencies element, or one with no frameworkDependency or
			// layerDependency child, leaves the list empty.
			if (dependenciesEle != null) {
				Element frameworkDependency = dependenciesEle.element("frameworkDependency");
				if (frameworkDependency != null) {
					String majorVersion = frameworkDependency.elementText("majorVersion");
					String minorVersion = frameworkDependency.elementText("minorVersion");
					String patchVersion = frameworkDependency.elementText("patchVersion");
					dependencies.add(new FrameworkDependency(majorVersion, minorVersion, patchVersion));
				}
				List<Element> layerDependencies = dependenciesEle.elements("layerDependency");
				for (Element layerDependency : layerDependencies) {
					String layer = layerDependency.elementText("layer");
					String majorVersion = layerDependency.elementText("majorVersion");
					String minorVersion = layerDependency.elementText("minorVersion");
					String patchVersion = layerDependency.elementText("patchVersion");
					dependencies.add(new LayerDependency(layer, layerDependency.elementText("nameSpace"), majorVersion,
							minorVersion, patchVersion));
				}
			}
		}
		// Defaults apply when no dependency was given or found: a framework dependency on the
		// server's major and minor version with no patch.
		if (dependencies.isEmpty()) {
			VersionParser versionParser = new VersionParser(JDTPluginInfo.getServerVersion());
			// Added to the field's list, which is the caller's own list when it came through the
			// first constructor.
			dependencies.add(new FrameworkDependency(versionParser.getMajor(), versionParser.getMinor(), null));
			LayerDefinationManager layerDefinationManager = ObjectContainer
					.getInstance(LayerDefinationManager.class);
			String currentLayer = layerDefinationManager.getCurrentLayer().getLayerName();
			// Uses the manager's current layer, not layerName, to decide whether to add a
			// dependency on obj at its major and minor version.
			if ("iny".equals(currentLayer) || "ent".equals(currentLayer)) {
				LayerDefination objLayer = layerDefinationManager.getLayer("obj");
				versionParser = new VersionParser(objLayer.getLayerVersion());
				dependencies.add(new LayerDependency("obj", objLayer.getLayerNamespace(),
						versionParser.getMajor(), versionParser.getMinor(), null));
			}
		}
		LayerDefiner definer = ObjectContainer.getInstance(LayerDefiner.class);
		// Redefines the layer with the new layerVersion, taking name, namespace, label, lower
		// layer and directory from the existing definition.
		definer.defineLayer(layerDefination.getLayerName(), layerDefination.getLayerNamespace(),
				layerDefination.getLayerLabel(), layerVersion, layerDefination.getLowerLayer(), dependencies,
				new File(layerDefination.getLayerDir()));
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/layer_%s", layerName));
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
