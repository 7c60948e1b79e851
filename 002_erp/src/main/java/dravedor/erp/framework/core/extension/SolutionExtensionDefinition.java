/*
 * Holds the parsed settings of one solution extension: the solution name, the extension class
 * name, the deployment mode, and the paths of the extension, model and binary folders. The setters
 * are package-private, so code in this package fills the object and other callers only read it.
 * The matching solution definition is looked up by name through the object container on every
 * call. Entity XML files are listed from the model folder's "got" subfolder and keyed by file name
 * without extension; a single-entity lookup reuses that full listing.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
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
 * 方案扩展定义
 */
public class SolutionExtensionDefinition {
	private String solutionName;
	private SolutionExtensionDeploymentMode deploymentMode;
	private String solutionExtensionClass;
	private String extensionDir;
	private String extensionModelDir;
	private String extensionBinaryDir;

	/**
	 * 获取相应的方案定义
	 *
	 * @return
	 */
	public SolutionDefinition getSolutionDefinition() {
		// Nothing is cached: each call asks the SolutionDefinitionManager from the container, so
		// what a null or unknown name yields is decided there.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionExtensionClass() {
		return solutionExtensionClass;
	}

	void setSolutionExtensionClass(String solutionExtensionClass) {
		this.solutionExtensionClass = solutionExtensionClass;
	}

	public String getSolutionExtensionDir() {
		return extensionDir;
	}

	void setSolutionExtensionDir(String dir) {
		extensionDir = dir;
	}

	public String getExtensionModelDir() {
		return extensionModelDir;
	}

	/**
	 * 扩展资源根目录
	 *
	 * @return
	 */
	public File getExtensionResourceDir() {
		// Derived on each call: a model dir of "/x/model" gives "/x/model/resource".
		return new File(getExtensionModelDir(), "resource");
	}

	void setExtensionModelDir(String extensionModelDir) {
		this.extensionModelDir = extensionModelDir;
	}

	public String getExtensionBinaryDir() {
		return extensionBinaryDir;
	}

	void setExtensionBinaryDir(String extensionBinaryDir) {
		this.extensionBinaryDir = extensionBinaryDir;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 获取方案扩展中指定类型的实体文件
	 *
	 * @param entityType
	 * @param entityName
	 * @return
	 */
	public File getEntityFile(EntityType entityType, String entityName) {
		// Builds the whole map for the type, then picks one key. It yields null when no file has
		// that name, and it throws for unsupported types just as getEntityFiles does.
		return getEntityFiles(entityType).get(entityName);
	}

	/**
	 * 获取方案中所有指定类型的实体文件
	 *
	 * @param entityType
	 * @return
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		String relativePath;
		// Each supported type maps to a fixed subfolder under "got". Any other type, including
		// null, falls to the final else and throws a WARN ERPException.
		if (entityType == EntityType.Enum) {
			relativePath = "datadictionary/enums";
		} else if (entityType == EntityType.DataType) {
			relativePath = "datadictionary/datatypes";
		} else if (entityType == EntityType.Table) {
			relativePath = "datadictionary/tables";
		} else if (entityType == EntityType.Form) {
			relativePath = "forms";
		} else if (entityType == EntityType.MenuItem) {
			relativePath = "menuitems";
		} else if (entityType == EntityType.Menu) {
			relativePath = "menus";
		} else if (entityType == EntityType.Class) {
			relativePath = "classes";

		} else if (entityType == EntityType.Report) {
			relativePath = "reports";
		} else {
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的实体节点类型%s", entityType));
		}

		List<File> entityFiles = new ArrayList<File>();

		File gotDir = new File(getExtensionModelDir(), "got");
		// FalseFileFilter as the directory filter stops recursion, so only files directly in the
		// type's folder are listed. The suffix test is case-sensitive.
		entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));

		// LinkedHashMap keeps the keys in the order the files were listed.
		Map<String, File> entityFileMap = new LinkedHashMap<String, File>();
		for (File entityFile : entityFiles) {
			// Keeps the part before the last dot, e.g. "CustTable.xml" becomes the key
			// "CustTable".
			String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}
		// Callers get a read-only view and cannot add or remove entries.
		return Collections.unmodifiableMap(entityFileMap);
	}
}
