/*
 * Holds one solution's parsed settings: id, name, description, versions, deployment mode, main
 * class and directories, along with its layer and GOT dependency lists. The directory setters take
 * a File and store its absolute path as a string. These setters and the deployment-mode setter are
 * package-private, so only classes in this package can set them. getEntityFiles maps an entity
 * type to a folder under <modelDir>/got, lists the xml files directly in it and keys them by file
 * name without extension. getEntityDocumentMap reads those files and re-keys their text by the
 * root element's id attribute.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class SolutionDefinition {
	private String id;
	private String name;
	private String description;
	private String version;
	private SolutionDeploymentMode deploymentMode;
	private String frameworkVersion;
	private String solutionClass;
	private String solutionDir;
	private String solutionModelDir;
	private String solutionBinaryDir;

	/**
	 * Both lists start empty, never null, and their getters return them directly, so callers add
	 * dependencies to these lists in place.
	 */
	private List<SolutionLayerDependency> layerDependencies = new ArrayList<SolutionLayerDependency>();
	private List<SolutionGOTDependency> gotDependencies = new ArrayList<SolutionGOTDependency>();

	public String getSolutionId() {
		return id;
	}

	public void setSolutionId(String id) {
		this.id = id;
	}

	public String getSolutionName() {
		return name;
	}

	public void setSolutionName(String name) {
		this.name = name;
	}

	public String getSolutionDescription() {
		return description;
	}

	public void setSolutionDescription(String description) {
		this.description = description;
	}

	/**
	 * The label of a solution is the description that Application.xml holds in desc.
	 */
	public String getSolutionLabel() {
		// This returns the same field as getSolutionDescription; there is no separate label.
		return description;
	}

	public String getSolutionVersion() {
		return version;
	}

	public void setSolutionVersion(String version) {
		this.version = version;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setSolutionDeploymentMode(SolutionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getSolutionClass() {
		return solutionClass;
	}

	public void setSolutionClass(String solutionClass) {
		this.solutionClass = solutionClass;
	}

	public String getSolutionDir() {
		return solutionDir;
	}

	/**
	 * The absolute path is stored so that later use does not depend on the working directory; a
	 * null argument throws NullPointerException.
	 */
	void setSolutionDir(File solutionDir) {
		this.solutionDir = solutionDir.getAbsolutePath();
	}

	public String getSolutionModelDir() {
		return solutionModelDir;
	}

	void setSolutionModelDir(File solutionModelDir) {
		this.solutionModelDir = solutionModelDir.getAbsolutePath();
	}

	/**
	 * This path is derived on each call rather than stored, so it always follows the current model
	 * directory as <modelDir>/resource.
	 */
	public File getSolutionResourceDir() {
		return new File(getSolutionModelDir(), "resource");
	}

	public String getSolutionBinaryDir() {
		return solutionBinaryDir;
	}

	void setSolutionBianryDir(File solutionBinaryDir) {
		this.solutionBinaryDir = solutionBinaryDir.getAbsolutePath();
	}

	public List<SolutionLayerDependency> getLayerDependencies() {
		return layerDependencies;
	}

	public List<SolutionGOTDependency> getGOTDependencies() {
		return gotDependencies;
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		// The result is null when the type's folder has no file with that base name.
		return getEntityFiles(entityType).get(entityName);
	}

	public Map<String, File> getEntityFiles(EntityType entityType) {
		return getEntityFiles(getSolutionModelDir(), entityType);
	}

	/**
	 * The entity files of one type under a model directory (model/got/<folder of the type>); layers
	 * and solution plug-ins keep their models by the same rules.
	 */
	public static Map<String, File> getEntityFiles(String modelDir, EntityType entityType) {
		String relativePath;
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
			// Any other EntityType throws a WARN ERPException, so a new type needs its own branch
			// here before its files can be listed.
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"不支持的实体节点类型%s", entityType));
		}

		List<File> entityFiles = new ArrayList<File>();
		File gotDir = new File(modelDir, "got");
		// FalseFileFilter.FALSE as the directory filter keeps the listing to the folder itself,
		// and SuffixFileFilter keeps only names ending in "xml".
		entityFiles
				.addAll(FileUtils.listFiles(new File(gotDir, relativePath),
						new SuffixFileFilter("xml"),
						FalseFileFilter.FALSE));

		Map<String, File> entityFileMap = new LinkedHashMap<String, File>();
		for (File entityFile : entityFiles) {
			// The key is the name up to the last dot; for example, "Customer.xml" gives "Customer"
			// and "sales.order.xml" gives "sales.order".
			String entityName = entityFile.getName().substring(0,
					entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}

		// The LinkedHashMap keeps the listing order, and the unmodifiable view stops callers from
		// changing the lookup.
		return Collections.unmodifiableMap(entityFileMap);
	}

	/**
	 * Maps entity id (the root element's id attribute) to the XML text of its file, for one type.
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return getEntityDocumentMap(getEntityFiles(entityType));
	}

	/**
	 * Maps entity id to the XML text of each of the given entity files.
	 */
	public static Map<String, String> getEntityDocumentMap(Map<String, File> entityFiles) {
		Map<String, String> entityDocumentMap = new LinkedHashMap<String, String>();
		for (File entityFile : entityFiles.values()) {
			try {
				String entityDocument = FileUtils.readFileToString(entityFile, "UTF-8");
				// Each file is parsed only to read its root id. A missing id attribute gives a
				// null key, and when two files share an id, the later one in iteration order
				// replaces the earlier one.
				String entityId = DocumentHelper.parseText(entityDocument).getRootElement().attributeValue("id");
				entityDocumentMap.put(entityId, entityDocument);
			} catch (IOException | DocumentException e) {
				// One unreadable or malformed file aborts the whole map with an ERROR exception,
				// rather than skipping that file.
				throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体节点文件错误：%s", entityFile.getAbsolutePath()), e);
			}
		}
		return Collections.unmodifiableMap(entityDocumentMap);
	}
}
