/*
 * Loads and unloads a named solution extension in the ext layer. It builds a per-solution class
 * loader from the extension's binary directory, swaps that solution's GOT model entities between
 * their app-layer and ext-layer XML, and instantiates the extension class. Loading registers code
 * first, then unloads the app-created entities the ext layer modifies and loads the solution's ext
 * XML files in a fixed folder order. Unloading removes the ext-modified entities, deletes their
 * ext XML files and reloads the app-layer originals before dropping the class loader. Reloading
 * repeats only the model half, with an aggregation step in between; all shared state lives in
 * managers fetched from ObjectContainer.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionExtensionLoaderImpl implements SolutionExtensionLoader {
	
	private Logger log = Logger.getLogger(SolutionExtensionLoaderImpl.class);
	
	@Override
	public SolutionExtension loadSolutionExtension(String solutionName) {
		
		// A missing definition raises a WARN-level ERPException before any class loader or model
		// is touched, so the helpers below can assume a non-null definition.
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if(solutionExtensionDefinition == null)
			throw new ERPException(ERPExceptionType.WARN, String.format("方案扩展%s定义不存在", solutionName));
		
		log.info("加载系统中的方案扩展包："+solutionName);
		
		// Saved so the finally block can restore the caller's context loader whether loading
		// succeeds or throws.
		ClassLoader stackClassLoader = Thread.currentThread().getContextClassLoader();
		
		try {
			LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
			// While the code and model load, any lookup through the thread context loader goes to
			// the ext layer loader rather than the caller's.
			Thread.currentThread().setContextClassLoader(solutionExtensionLayerClassLoader);
			
			this.loadSolutionExtensionCode(solutionName);
			this.loadSolutionExtensionModel(solutionName);
			
			SolutionExtension solutionExtension = null;
			
			try {
				LayerAppClassLoader solutionClassLoader = solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);
				@SuppressWarnings("unchecked")
				Class<SolutionExtension> solutionExtensionClass = (Class<SolutionExtension>)solutionClassLoader.loadClass(solutionExtensionDefinition.getSolutionExtensionClass());
				
				// newInstance needs an accessible no-argument constructor; the checked failures
				// from it and from the class lookup are wrapped in one ERPException.
				solutionExtension = (SolutionExtension) solutionExtensionClass.newInstance();
				Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
				solutionExtension.setSolution(solution);
				solutionExtension.setSolutionExtensionDefinition(solutionExtensionDefinition);
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new ERPException("根据解析的方案加载实际的方案实现类时出现错误", e);
			}
			
			return solutionExtension;
		} finally {
			Thread.currentThread().setContextClassLoader(stackClassLoader);
		}
	}
	
	protected void loadSolutionExtensionCode(String solutionName) {
		
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		
		LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
		
		// Both the lib folder and the deployed code are resolved relative to this binary
		// directory.
		File solutionExtensionLayerJarsDir = new File(solutionExtensionDefinition.getExtensionBinaryDir());
		
		// Each solution gets its own child loader under the ext layer loader; it is registered
		// before any repository is added to it.
		LayerAppClassLoader solutionExtensionClassLoader = new LayerAppClassLoader(solutionExtensionLayerClassLoader, solutionName);
		
		solutionExtensionLayerClassLoader.addAppClassLoader(solutionExtensionClassLoader);
		
		try {
			
			log.info(String.format("加载%s方案扩展包的依赖的Jar包", solutionName));
			
			//首先加载所有方案依赖的JAR包classpath
			File solutionExtensionLibDir = new File(solutionExtensionLayerJarsDir, "/lib");
			// Only regular files ending in ".jar" directly inside lib are taken; subfolders are
			// not searched.
			File[] jarFiles = solutionExtensionLibDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if(file.isFile() && file.getName().endsWith(".jar")) {
						return true;
					}
					return false;
				}
			});
			
			// listFiles returns null when lib is missing or is not a directory, so an absent lib
			// folder adds nothing and logs a count of 0.
			if(jarFiles != null) {
				for (File jar : jarFiles) {
					solutionExtensionClassLoader.addRepository(jar.toURI().toURL().toString());
				}
			}
			
			log.info(String.format("%s方案共加载了%s个依赖的Jar包", solutionName, (jarFiles == null ? 0 : jarFiles.length)));
			
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solutionName), e);
		}
		
		try {
			
			// Dependency jars are added before the extension's own code, so they come first in
			// this loader's repository order; a mode other than Source or Package adds only the
			// jars.
			if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				//以源码最终编译输出目录形式部署
				File layerClassesDir = new File(solutionExtensionLayerJarsDir, "classes");
				
				if(!layerClassesDir.exists() || !layerClassesDir.isDirectory())
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("方案扩展包%s为源码形式部署，不存在编译输出目录classes", solutionName));
				
				log.info(String.format("加载%s方案扩展包的字节码%s", solutionName, layerClassesDir.getAbsolutePath()));
				solutionExtensionClassLoader.addRepository(layerClassesDir.toURI().toURL().toString());
			} else if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
				//以Jar包部署
				String solutionExtensionJar = solutionName + ".ext.jar";
				log.info(String.format("加载%s方案扩展包的Jar包%s", solutionName, solutionExtensionJar));
				
				// For solution "sales" this resolves to <binary dir>/sales.ext.jar.
				File solutionExtensionJarFile = new File(solutionExtensionLayerJarsDir, solutionExtensionJar);
				
				solutionExtensionClassLoader.addRepository(solutionExtensionJarFile.toURI().toURL().toString());
			}
			
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案的JAR包失败！", solutionName), e);
		} 
	}
	
	protected void loadSolutionExtensionModel(final String solutionName) {
		
		// Keys come from the XML root element name through EntityType.valueOf, which throws
		// IllegalArgumentException for a name that is not an EntityType constant; the sets drop
		// duplicate ids.
		final Map<EntityType, Set<String>> unloadEntitys = new HashMap<EntityType, Set<String>>();
		
		LayerDefination solutionExtensionLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		File solutionExtensionLayerGotDir = new File(solutionExtensionLayerDefination.getLayerModelDir(), "got");
		
		// Used only to fill unloadEntitys; it always rejects, and the listFiles results are
		// discarded. Matching is by id prefix, the solution name and a dot.
		FileFilter filter = new FileFilter() {
			// One SAXReader is shared by every file this filter parses across all eight folders.
			SAXReader reader = new SAXReader();
			
			@Override
			public boolean accept(File file) {
				if(file.isFile() && file.getName().endsWith(".xml") && file.canRead()) {
					try {
						Element entity = reader.read(file).getRootElement();
						
						// Only entities created in the app layer and modified in the ext layer are
						// collected; ext-created entities have no app version loaded to displace.
						if(entity.attributeValue("id").startsWith(solutionName + ".") && 
								"app".equals(entity.attributeValue("createdLayer")) && 
								"ext".equals(entity.attributeValue("modifiedLayer"))) {
							EntityType entityType = EntityType.valueOf(entity.getName());
							if(!unloadEntitys.containsKey(entityType)) {
								unloadEntitys.put(entityType, new HashSet<String>());
							}
							unloadEntitys.get(entityType).add(entity.attributeValue("id"));
						}
						
						return false;
					} catch (DocumentException e) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("解析GOT实体节点XML错误：%s", file.getName()), e);
					}
				}
				return false;
			}
		};
		// listFiles is not recursive, and a missing folder returns null, so that folder is skipped
		// without error.
		new File(solutionExtensionLayerGotDir, "classes").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "datadictionary/enums").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "datadictionary/datatypes").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "datadictionary/tables").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "menus").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "menuitems").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "forms").listFiles(filter);
		new File(solutionExtensionLayerGotDir, "reports").listFiles(filter);
		
		// The app versions are unloaded before the ext files load, so GOTManager never holds both
		// versions of an entity.
		ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
		
		// The eight folders are read in a fixed order, from classes and data dictionary through
		// menus and forms to reports, and the combined list goes to GOTManager in one call.
		List<File> loadEntitys = new ArrayList<>();
		loadEntitys.addAll(this.loadEntitys(solutionName, "classes"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "datadictionary/enums"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "datadictionary/datatypes"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "datadictionary/tables"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "menus"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "menuitems"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "forms"));
		loadEntitys.addAll(this.loadEntitys(solutionName, "reports"));
		
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(loadEntitys);
	}
	
	/**
	 * Returns the XML files directly inside got/<relativePath> of the ext layer whose names begin
	 * with the solution name; FalseFileFilter as the directory filter stops descent into
	 * subfolders.
	 */
	private Collection<File> loadEntitys(final String solutionName, String relativePath) {
		LayerDefination solutionExtensionLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		File solutionExtensionLayerGotDir = new File(solutionExtensionLayerDefination.getLayerModelDir(), "got");
		
		return FileUtils.listFiles(new File(solutionExtensionLayerGotDir, relativePath), new SuffixFileFilter("xml") {
			@Override
			public boolean accept(File file) {
				if(super.accept(file)) {
					// The prefix has no trailing dot, so for "sales" a file named
					// "salesx.Item.xml" matches too, unlike the id checks elsewhere in this class.
					return file.getName().startsWith(solutionName);
				}
				
				return false;
			}
			
		}, FalseFileFilter.FALSE);
	}
	
	@Override
	public void unloadSolutionExtension(String solutionName) {
		
		final SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		
		if(!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName))
			throw new ERPException(String.format("方案扩展%s定义不存在", solutionName));
		
		// The model is rolled back before the per-solution class loader is removed.
		this.unloadSolutionExtensionModel(solutionName);
		this.unloadSolutionExtensionCode(solutionName);
	}
	
	/**
	 * Runs in two phases: it unloads from GOTManager every ext-modified entity of this solution,
	 * then reloads the app-layer originals found by rollbackEntity. The rollback also scans
	 * datadictionary/maps and queries, which loadSolutionExtensionModel does not read.
	 */
	protected void unloadSolutionExtensionModel(final String solutionName) {
		
		final Map<EntityType, Set<String>> unloadEntitys = new HashMap<EntityType, Set<String>>();
		final GOTManager entityManager = ObjectContainer.getInstance(GOTManager.class);
		
		// Every one of the eight types gets an entry, even when its set is empty.
		unloadEntitys.put(EntityType.Class, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Class)));
		
		unloadEntitys.put(EntityType.Enum, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Enum)));
		unloadEntitys.put(EntityType.DataType, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.DataType)));
		unloadEntitys.put(EntityType.Table, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Table)));
		
		unloadEntitys.put(EntityType.Form, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Form)));
		
		unloadEntitys.put(EntityType.MenuItem, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.MenuItem)));
		unloadEntitys.put(EntityType.Menu, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Menu)));
		
		unloadEntitys.put(EntityType.Report, 
				this.filterSolutionExtensionEntity(solutionName, entityManager.getEntitys(EntityType.Report)));
		
		ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
		
		List<File> entitys = new ArrayList<>();
		
		entitys.addAll(this.rollbackEntity(solutionName, "classes"));
		 
		entitys.addAll(this.rollbackEntity(solutionName, "datadictionary/enums"));
		entitys.addAll(this.rollbackEntity(solutionName, "datadictionary/datatypes"));
		entitys.addAll(this.rollbackEntity(solutionName, "datadictionary/tables"));
		entitys.addAll(this.rollbackEntity(solutionName, "datadictionary/maps"));
		
		entitys.addAll(this.rollbackEntity(solutionName, "menus"));
		entitys.addAll(this.rollbackEntity(solutionName, "menuitems"));
		entitys.addAll(this.rollbackEntity(solutionName, "queries"));
		
		entitys.addAll(this.rollbackEntity(solutionName, "forms"));
		
		entitys.addAll(this.rollbackEntity(solutionName, "reports"));
		
		
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(entitys);
	}
	
	/**
	 * Keeps ids that start with the solution name plus a dot and whose modified layer is "ext";
	 * for "sales", "sales.Customer" qualifies but "salesx.Customer" does not.
	 */
	private Set<String> filterSolutionExtensionEntity(String solutionName, Collection<GOT_Entity> entitys) {
		Set<String> entityIds = new HashSet<>();
		for (GOT_Entity entity : entitys) {
			if(entity.getId().startsWith(solutionName + ".")) {
				if(entity != null && "ext".equals(entity.getModifiedLayer()) && !entityIds.contains(entity.getId())) {
					entityIds.add(entity.getId());
				}
			}
		}
		
		return entityIds;
	}
	
	/**
	 * Lists ext XML files in got/<relativizePath> whose id belongs to the solution and whose
	 * modified layer is "ext", deletes each one, and returns the app-layer files at the same
	 * relative path for those created in the app layer.
	 */
	private List<File> rollbackEntity(String solutionName, String relativizePath) {
		List<File> solutionEnittyXmls = new ArrayList<>();
		
		LayerDefination extLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		File solutionExtensionLayerDir = new File(extLayerDefination.getLayerModelDir());
		
		// The reader is shared by the filter and the loop below, so each matching file is parsed
		// twice.
		SAXReader reader = new SAXReader();
		
		FileFilter extensionXmlFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isFile() && file.getName().endsWith(".xml") && file.canRead()) {
					try {
						Element entity = reader.read(file).getRootElement();
						
						if(entity.attributeValue("id").startsWith(solutionName + ".") && 
								"ext".equals(entity.attributeValue("modifiedLayer"))) {
							
							return true;
						}
					} catch (DocumentException e) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("解析GOT实体节点XML错误：%s", file.getName()), e);
					}
				}
				return false;
			}
		};
		
		LayerDefination solutionLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("app");
		File extensionDir = new File(new File(solutionExtensionLayerDir, "got"), relativizePath);
		
		File[] xmlFiles = extensionDir.listFiles(extensionXmlFilter);
		
		// A missing folder yields null here; the empty list is returned and no file is deleted.
		if(xmlFiles == null) {
			return solutionEnittyXmls;
		}
		
		for (File xmlFile : xmlFiles) {
			try {
				Document document = reader.read(xmlFile);
				Element extensionEntity = document.getRootElement();
				
				// Entities created in the ext layer have no app-layer original; their XML is only
				// deleted.
				if("app".equals(extensionEntity.attributeValue("createdLayer"))) {
					//如果方案层的这个文件是实体节点，则回滚，否则删除
					
					/* 用扩展层的相同相对路径计算方案层的实体节点XML文件 */
					Path enittyRelativizePath = solutionExtensionLayerDir.toPath().relativize(xmlFile.toPath());
					
					// With ext model dir E and app model dir A, E/got/forms/sales.Order.xml gives
					// relative path got/forms/sales.Order.xml and resolves to
					// A/got/forms/sales.Order.xml.
					File solutionEntityXml = Paths.get(solutionLayerDefination.getLayerModelDir()).resolve(enittyRelativizePath).toFile();
					
					// A missing original is logged and skipped so the rollback goes on; finally
					// still deletes this ext XML.
					if(!solutionEntityXml.exists()) {
						log.warn(String.format("方案层中不存在实体节点文件%s", xmlFile.getName()));
					} else {
						solutionEnittyXmls.add(solutionEntityXml);
					}
				}
			} catch (DocumentException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析GOT实体节点XML错误：%s", xmlFile.getName()), e);
			} finally {
				// Runs for every matched file, even when parsing throws, and the boolean result of
				// delete is not checked.
				xmlFile.delete();
			}
		}
		
		return solutionEnittyXmls;
	}
	
	protected void unloadSolutionExtensionCode(String solutionName) {
		LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
		
		// Detaches this solution's loader from the ext layer loader; the removed loader is then
		// handed to ObjectContainer.clear.
		LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
		
		ObjectContainer.clear(appClassLoader);
	}
	
	/**
	 * Unlike loadSolutionExtension, there is no existence check and no context class loader
	 * switch, and the code is not reloaded.
	 */
	@Override
	public void reloadSolutionExtensionModel(String solutionName) {
		//卸载模型
		this.unloadSolutionExtensionModel(solutionName);
		
		SolutionExtensionDefinition extensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		
		LayerDefination defination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		
		//聚合
		ObjectContainer.getInstance(SolutionExtensionAggregator.class).aggregateSolutionExtension(extensionDefinition, defination.getLayerModelDir());
		
		//加载模型
		this.loadSolutionExtensionModel(solutionName);
	}
}
