/*
 * Holds the metadata for one solution extension: its solution definition, deployment mode,
 * extension class name, root, model and binary directories, and version strings, most of them set
 * through package-private setters. The model directory drives file lookup. Entity XML files are
 * found under model dir/got/type folder and keyed by file name without extension, and resource
 * files sit under model dir/resource.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * 方案扩展的定义，描述扩展的部署模式及各目录
 * 
 */
public class SolutionExtensionDefinition {

	private SolutionDefinition solutionDefinition;

	// 方案扩展模块部署模式
	private SolutionExtensionDeploymentMode deploymentMode;

	// 方案扩展类名
	private String solutionExtensionClass;

	// 扩展根目录
	private String extensionDir;

	// 扩展模型目录
	private String extensionModelDir;

	// 扩展二进制文件目录
	private String extensionBinaryDir;

	// 扩展版本号
	private String extensionVersion;

	// 框架版本号
	private String frameworkVersion;

	/**
	 * @return 方案
	 */
	public SolutionDefinition getSolutionDefinition() {
		return solutionDefinition;
	}

	/**
	 * @param solution
	 */
	public void setSolutionDefinition(SolutionDefinition solution) {
		this.solutionDefinition = solution;
	}

	/**
	 * @return 扩展的方案名称
	 */
	public String getSolutionName() {
		// Throws NullPointerException if no solution definition has been set.
		return solutionDefinition.getSolutionName();
	}

	/**
	 * @return 扩展版本号（Extension.xml中的version）
	 */
	public String getExtensionVersion() {
		return extensionVersion;
	}

	void setExtensionVersion(String extensionVersion) {
		this.extensionVersion = extensionVersion;
	}

	/**
	 * @return 框架版本号（Extension.xml中的frameworkVersion）
	 */
	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * @return 方案扩展类
	 */
	public String getSolutionExtensionClass() {
		return solutionExtensionClass;
	}

	/**
	 * @param solutionExtensionClass
	 */
	public void setSolutionExtensionClass(String solutionExtensionClass) {
		this.solutionExtensionClass = solutionExtensionClass;
	}

	/**
	 * @return 扩展根目录
	 */
	public String getSolutionExtensionDir() {
		return extensionDir;
	}

	/**
	 * Sets the extension root directory returned by getSolutionExtensionDir, whatever the
	 * parameter name says.
	 */
	void setSolutionExtensionDir(String extensionModelDir) {
		this.extensionDir = extensionModelDir;
	}

	public String getExtensionModelDir() {
		return extensionModelDir;
	}

	/**
	 * 根据方案扩展模型目录得到其资源文件目录
	 * 
	 * @return 模型目录下的resource目录
	 */
	public File getExtensionResourceDir() {
		// A null model directory makes File treat this as the bare relative path "resource".
		return new File(this.getExtensionModelDir(), "resource");
	}

	void setExtensionModelDir(String extensionModelDir) {
		this.extensionModelDir = extensionModelDir;
	}

	/**
	 * @return 扩展二进制文件目录
	 */
	public String getExtensionBinaryDir() {
		return extensionBinaryDir;
	}

	void setExtensionBinaryDir(String extensionBinaryDir) {
		this.extensionBinaryDir = extensionBinaryDir;
	}

	/**
	 * @return 方案扩展模块部署模式
	 */
	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/**
	 * @param deploymentMode
	 */
	void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 根据实体节点类型以及节点名从扩展中获取实体节点文件
	 * 
	 * @param entityType
	 *            实体节点类型
	 * @param className
	 *            实体节点名
	 * @return
	 */
	public File getEntityFile(EntityType entityType, String className) {
		// Rebuilds the full directory listing on every call and returns null when no file has that
		// base name.
		Map<String, File> entityFileMap = getEntityFiles(entityType);
		return entityFileMap.get(className);
	}

	/**
	 * 实体id(根元素的id属性)到实体文件XML文本的映射
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		// Hands the same file map that getEntityFiles builds to SolutionDefinition for parsing.
		return SolutionDefinition.getEntityDocumentMap(getEntityFiles(entityType));
	}

	/**
	 * 根据实体节点类型从扩展中获取实体节点文件
	 * 
	 * @param entityType
	 * @return
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// Each supported type maps to a fixed folder under got; for example, Table resolves to
		// model dir/got/datadictionary/tables. Any other type, including null, throws a WARN
		// ERPException.
		String entityFileDir;
		// 各实体类型在got目录下的相对路径
		if (entityType == EntityType.Enum) {
			// 枚举的数据文件
			entityFileDir = "datadictionary/enums";
		} else if (entityType == EntityType.DataType) {
			// 数据类型
			entityFileDir = "datadictionary/datatypes";
		} else if (entityType == EntityType.Table) {
			// 表定义
			entityFileDir = "datadictionary/tables";
		} else if (entityType == EntityType.Form) {
			// 窗体
			entityFileDir = "forms";
		} else if (entityType == EntityType.MenuItem) {
			entityFileDir = "menuitems";
		} else if (entityType == EntityType.Menu) {
			entityFileDir = "menus";
		} else if (entityType == EntityType.Class) {
			entityFileDir = "classes";
		} else if (entityType == EntityType.Report) {
			entityFileDir = "reports";
		} else {
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的实体节点类型%s", entityType));
		}
		String modelDir = this.getExtensionModelDir();

		List<File> entityFiles = new ArrayList<File>();
		File gotDir = new File(modelDir, "got");
		// For example, model dir /x with type Form gives /x/got/forms.
		File dirFile = new File(gotDir, entityFileDir);

		// 只查找xml文件，不递归子目录
		entityFiles
				.addAll(FileUtils.listFiles(dirFile, new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
		// LinkedHashMap keeps the order in which the files were listed.
		Map<String, File> entityFileMap = new LinkedHashMap<>();
		for (File entityFile : entityFiles) {
			// The key is the name up to the last dot, so Customer.xml becomes Customer.
			String entityFileName = entityFile.getName()
					.substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityFileName, entityFile);

		}
		// Callers get a read-only view and cannot alter the map.
		return Collections.unmodifiableMap(entityFileMap);
	}
}
