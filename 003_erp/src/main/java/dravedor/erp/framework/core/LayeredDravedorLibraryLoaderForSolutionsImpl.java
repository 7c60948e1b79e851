/*
 * Builds the class-loader hierarchy at startup. It walks the layers from the current layer
 * downward, following each layer's lower-layer name. The app, ext and plg layers are handled per
 * entry: each solution, solution extension or solution plugin gets its own LayerAppClassLoader,
 * which is created with that layer's class loader as parent and passed to it through
 * addAppClassLoader. Each entry's loader receives the entry's lib jars, then either its classes
 * directory (Source mode) or its own jar (Package mode). Every other layer gets the jars under its
 * lib tree, plus its layer jar or classes directory, on the shared loader that ClassLoaderManager
 * returns for the layer name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no instance state, so calling a load method twice for the same entry creates another
 * LayerAppClassLoader and passes it to addAppClassLoader a second time.
 */
class LayeredDravedorLibraryLoaderForSolutionsImpl implements DravedorBinaryLoader{
	
	private static Logger log = Logger.getLogger(LayeredDravedorLibraryLoaderForSolutionsImpl.class);
	
	static final String LAYERED_DRAVEDOR_CLASS_LOADER_FOR_SOLUTIONS = "LAYERED_DRAVEDOR_CLASS_LOADER_FOR_SOLUTIONS";

	/**
	 * The app and plg branches are driven by the solution list and the ext branch by the extension
	 * list. These three branches never call addLayerDependencyJars or addLayerJar, so those layers
	 * get no lib jars or layer jar of their own on the layer loader.
	 */
	@Override
	public void loadBinarys() {
		
		log.info("开始分层加载各层的Jar包");
		
		// 从当前层开始逐层向下加载
		LayerDefination currentLayer = ObjectContainer
				.getInstance(LayerDefinationManager.class)
				.getCurrentLayer();
		while (currentLayer != null) {

			if ("app".equals(currentLayer.getLayerName())) {
				
				List<SolutionDefinition> solutions = ObjectContainer
						.getInstance(SolutionDefinitionManager.class)
						.getSolutions();
				
				for (SolutionDefinition solutionDefinition : solutions) {
					
					loadSolutionBinary(solutionDefinition.getSolutionName());
				}
			} else if ("ext".equals(currentLayer.getLayerName())) {
				
				List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class)
						.getSolutionExtensions();
				
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					
					// Extensions are loaded by the name of the solution they extend, and
					// loadSolutionExtensionBinary uses that name both to look the extension up and
					// to name its loader.
					loadSolutionExtensionBinary(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
				}
			} else if ("plg".equals(currentLayer.getLayerName())) {
				// 方案插件层：每个方案插件一个类加载器
				for (SolutionDefinition solutionDefinition : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
					// Plugins are enumerated per solution, so a solution with no plugins
					// contributes nothing to the plg layer.
					for (SolutionPluginDefinition solutionPluginDefinition : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName())) {
						loadSolutionPluginBinary(solutionPluginDefinition);
					}
				}
			} else {
				// 加载各层的依赖库
				addLayerDependencyJars(currentLayer.getLayerName());
				
				// 加载各层的Jar包
				addLayerJar(currentLayer.getLayerName());
			}

			// The walk ends only on the marker name, so every layer's chain must finish with
			// "Dravedor_ERP_No_More_Layer".
			String lowerLayerName = currentLayer.getLowerLayer();
			// 已到最底层
			if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			// If getLayer returns null for a name, the while condition ends the walk without an
			// error, and no layers below that point are loaded.
			currentLayer = ObjectContainer
					.getInstance(LayerDefinationManager.class)
					.getLayer(
							lowerLayerName); // 取底层
		}
	}
	
	/**
	 * The loader is created and attached before any repository is added. Jars directly inside
	 * <binaryDir>/lib go in first; subdirectories are not searched, unlike addJars. After that
	 * comes either <binaryDir>/classes or <binaryDir>/<solutionName>.jar.
	 */
	@Override
	public void loadSolutionBinary(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer
				.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		
		LayerClassLoader solutionLayerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader("app");
				
		File solutionJarsDir = new File(solutionDefinition.getSolutionBinaryDir());
		
		// 1、加载方案需要的依赖Jar包，并打上标记
		LayerAppClassLoader solutionClassLoader = new LayerAppClassLoader(solutionLayerClassLoader, solutionDefinition.getSolutionName());
		solutionLayerClassLoader.addAppClassLoader(solutionClassLoader);
		
		try {
			log.info(String.format("加载%s方案的依赖的Jar包", solutionDefinition.getSolutionName()));
			// File(parent, child) joins the two parts, so on Unix-like systems a binary dir of
			// /opt/s1 gives /opt/s1/lib despite the leading slash.
			File solutionLibDir = new File(solutionJarsDir, "/lib");
			File[] jarFiles = solutionLibDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File file) {
					
					if (file.isFile() && file.getName().endsWith(".jar")) {
						return true;
					} else {
						return false;
					}
				}
			});
			
			// listFiles returns null when lib is missing or is not a directory, so such a solution
			// loads zero dependency jars, and the log below reports 0.
			if (jarFiles != null) {
				for (File jar : jarFiles) {
					solutionClassLoader.addRepository(jar.toURI().toURL().toString());
				}
			}
			
			log.info(String.format("%s方案共加载了%s个依赖的Jar包",
					solutionDefinition.getSolutionName(),
					jarFiles == null ? 0 : jarFiles.length));
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solutionDefinition.getSolutionName()), e);
		}
		
		
		// 2、加方案JAR包或classes目录层
		try {
		// A mode that is neither Source nor Package adds no solution code, leaving only the lib
		// jars on the loader, and raises no error.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			File classesDir = new File(solutionDefinition.getSolutionBinaryDir(), "classes");
			// This ERPException is not caught by the MalformedURLException handler, so it
			// propagates out of loadBinarys and stops the walk.
			if (!classesDir.exists() || !classesDir.isDirectory()) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("方案%s为源码形式部署，不存在编译输出目录layerclasses",
								solutionDefinition.getSolutionName()));
			}
			log.info(String.format("加载%s方案的字节码%s",
					solutionDefinition.getSolutionName(),
					classesDir.getAbsolutePath()));
			
			solutionClassLoader
				.addRepository(classesDir.toURI().toURL().toString());
		} else if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
			
			// For example, solution crm resolves to <binaryDir>/crm.jar. Unlike the layer jar in
			// addLayerJar, this file's existence is not checked before it is added.
			String solutionJar = new StringBuilder(String.valueOf(solutionDefinition.getSolutionName()))
				.append(".jar").toString();
			
			log.info(String.format("加载%s方案的Jar包%s",
					solutionDefinition.getSolutionName(), solutionJar));
				
			File solutionJarFile = new File(solutionJarsDir, solutionJar);
			
			solutionClassLoader
				.addRepository(solutionJarFile.toURI().toURL().toString());
		}

		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案的JAR包失败！", solutionDefinition.getSolutionName()), e);
		}
	}
	
	/**
	 * Follows the same two steps as loadSolutionBinary, but on the ext layer loader and keyed by
	 * the base solution name. In Package mode it adds <extensionBinaryDir>/<solutionName>.ext.jar,
	 * for example crm.ext.jar.
	 */
	@Override
	public void loadSolutionExtensionBinary(String solutionName) {
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		
		LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader("ext");
				
		File solutionExtensionLayerJarsDir = new File(solutionExtensionDefinition.getExtensionBinaryDir());
		
		// 1、加载方案需要的依赖Jar包，并打上标记
		LayerAppClassLoader solutionExtensionClassLoader = new LayerAppClassLoader(solutionExtensionLayerClassLoader, solutionName);
		solutionExtensionLayerClassLoader.addAppClassLoader(solutionExtensionClassLoader);
		
		try {
			log.info(String.format("加载%s方案扩展包的依赖的Jar包", solutionName));
			File solutionExtensionLibDir = new File(solutionExtensionLayerJarsDir, "/lib");
			File[] jarFiles = solutionExtensionLibDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File file) {
					
					if (file.isFile() && file.getName().endsWith(".jar")) {
						return true;
					} else {
						return false;
					}
				}
			});
			
			if (jarFiles != null) {
				for (File jar : jarFiles) {
					solutionExtensionClassLoader.addRepository(jar.toURI().toURL().toString());
				}
			}
			
			log.info(String.format("%s方案共加载了%s个依赖的Jar包",
					solutionName,
					jarFiles == null ? 0 : jarFiles.length));
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solutionName), e);
		}
		
		
		// 2、加方案扩展包JAR包或classes目录层
		try {
			if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				File layerClassesDir = new File(solutionExtensionLayerJarsDir, "classes");
				if (!layerClassesDir.exists() || !layerClassesDir.isDirectory()) {
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("方案扩展包%s为源码形式部署，不存在编译输出目录classes",
									solutionName));
				}
				log.info(String.format("加载%s方案扩展包的字节码%s",
						solutionName,
						layerClassesDir.getAbsolutePath()));
				
				solutionExtensionClassLoader
					.addRepository(layerClassesDir.toURI().toURL().toString());
			} else if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
				
				String solutionExtensionJar = new StringBuilder(String.valueOf(solutionName))
					.append(".ext.jar").toString();
				
				log.info(String.format("加载%s方案扩展包的Jar包%s",
						solutionName, solutionExtensionJar));
					
				File solutionExtensionJarFile = new File(solutionExtensionLayerJarsDir, solutionExtensionJar);
				
				solutionExtensionClassLoader
					.addRepository(solutionExtensionJarFile.toURI().toURL().toString());
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案的JAR包失败！", solutionName), e);
		}
	}
	
	/**
	 * 在plg层类加载器下为方案插件创建类加载器，加入binary/lib中的Jar包及binary/classes目录（源码部署）或
	 * binary/<插件名称>.jar（包部署）。
	 */
	private void loadSolutionPluginBinary(SolutionPluginDefinition solutionPluginDefinition) {
		String solutionPluginName = solutionPluginDefinition.getName();
		LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg");
		LayerAppClassLoader solutionPluginClassLoader = new LayerAppClassLoader(solutionPluginLayerClassLoader, solutionPluginName);
		solutionPluginLayerClassLoader.addAppClassLoader(solutionPluginClassLoader);
		// Unlike solutions and extensions, plugin binaries sit in a fixed binary subfolder of the
		// plugin directory.
		File solutionPluginBinaryDir = new File(solutionPluginDefinition.getSolutionPluginDir(), "binary");
		try {
			List<File> jars = new ArrayList<>();
			// addJars recurses and skips hidden entries, so jars in nested lib folders are
			// included here. Solution and extension loading reads only the top level of lib.
			addJars(new File(solutionPluginBinaryDir, "lib"), jars);
			for (File jar : jars) {
				solutionPluginClassLoader.addRepository(jar.toURI().toURL().toString());
			}
			log.info(String.format("%s方案插件共加载了%s个依赖的Jar包", solutionPluginName, jars.size()));
			if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				File classesDir = new File(solutionPluginBinaryDir, "classes");
				// isDirectory is false for a path that does not exist, so this single test also
				// covers the exists check that the other methods spell out.
				if (!classesDir.isDirectory()) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("方案插件%s为源码形式部署，不存在编译输出目录classes", solutionPluginName));
				}
				solutionPluginClassLoader.addRepository(classesDir.toURI().toURL().toString());
			} else if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
				// The jar's existence is not checked before it is added as a repository.
				solutionPluginClassLoader.addRepository(new File(solutionPluginBinaryDir, solutionPluginName + ".jar").toURI().toURL().toString());
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案插件的JAR包失败！", solutionPluginName), e);
		}
	}

	/**
	 * Collects every .jar under <layerBinaryDir>/lib recursively. The layer loader is fetched only
	 * when at least one jar was found, so an empty or missing lib never calls ClassLoaderManager.
	 */
	private void addLayerDependencyJars(String layer) {

		try {
			log.info(String.format("加载%s层的依赖的Jar包", layer));
		
			LayerDefination layerDefination = ObjectContainer
					.getInstance(LayerDefinationManager.class)
					.getLayer(layer); 
			
			// A missing lib is fine: addJars sees neither a file nor a directory and adds nothing.
			File layerJarsDir = new File(layerDefination.getLayerBinaryDir(), "lib");
		
			// 把所有的Jars，都放到classpath中
			List<File> jars = new ArrayList<>();
			addJars(layerJarsDir, jars);
			
			if (jars.size() > 0) {
				
				LayerClassLoader classLoader = ObjectContainer
						.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader(layerDefination.getLayerName());
				
				for (File jar : jars) {
					
					classLoader
						.addRepository(jar.toURI().toURL().toString());
				}
			}
			
			log.info(String.format("%s层共加载了%s个依赖的Jar包",
					layer, jars.size()));


		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s层依赖的JAR包失败！", layer ), e);
		}
		
	}

	/**
	 * Package mode requires an existing <layerBinaryDir>/layer_<name>.jar, for example
	 * layer_core.jar for layer core. Source mode requires <layerBinaryDir>/classes. Any other mode
	 * throws.
	 */
	private void addLayerJar(String layer) {

		try {
			String layerJar = String.format("layer_%s.jar", layer);
			
			log.info(String.format("加载%s层的Jar包%s", layer, layerJar));
			
			LayerDefination layerDefination = ObjectContainer
					.getInstance(LayerDefinationManager.class)
					.getLayer(layer); 

			LayerClassLoader classLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader(layerDefination.getLayerName());
			
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				
				File layerJarFile = new File(layerDefination.getLayerBinaryDir(), layerJar);			
				if (!layerJarFile.exists() || !layerJarFile.isFile()) {
					throw new FileNotFoundException(
							String.format("%s层二进制部署，未找到对应的jar",
									layerDefination.getLayerName()));
				}
				log.info(String.format("加载%s层的Jar包%s", layer, layerJarFile.getAbsolutePath()));
				classLoader.addRepository(layerJarFile.toURI().toURL().toString());
				
			} else if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				
				File layerClassesDir = new File(layerDefination.getLayerBinaryDir(), "classes");
				if (!layerClassesDir.exists() || !layerClassesDir.isDirectory()) {
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("层%s为源码形式部署，不存在编译输出目录layerclasses",
									layerDefination.getLayerName()));
				}
				log.info(String.format("加载%s层的字节码%s",
						layerDefination.getLayerName(),
						layerClassesDir.getAbsolutePath()));
				classLoader.addRepository(layerClassesDir.toURI().toURL().toString());
				
			} else {
				throw new FileNotFoundException(
						String.format("%s层源码部署，未找到对应的classes目录",
								layerDefination.getLayerName()));
			}
			
		} catch (Exception e) {
			// Catching Exception wraps both the FileNotFoundException and the ERPException thrown
			// above, so callers get this layer-level message with the specific cause nested
			// inside.
			throw new ERPException(String.format("加载%s层的JAR包失败！", layer ), e);
		}
	}
	
	/**
	 * Collects jars depth-first into the caller's list. Null and hidden entries are skipped, and a
	 * hidden directory prunes its whole subtree. A file counts when its name ends in .jar in any
	 * letter case, for example A.JAR, and directories recurse into each child in listFiles order.
	 */
	private void addJars(File file, List<File> jars) {
		
		if (file == null || file.isHidden()) return;
		
		if (file.isFile()){
			if (file.getName().toLowerCase().endsWith(".jar")) {
				jars.add(file);
			}
		} else if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				addJars(child, jars);
			}
		}
	}
}
