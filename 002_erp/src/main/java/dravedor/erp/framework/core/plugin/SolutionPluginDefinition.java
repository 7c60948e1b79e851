package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;


/**
 * 方案插件的定义：ApplicationPlugin.xml中的信息及插件的目录布局。
 * The package-private setters are called by the resolver only.
 */
public class SolutionPluginDefinition {
	private String id;
	private String name;
	private String label;
	private String version;
	private String solutionName;
	private SolutionPluginDeploymentMode deploymentMode;
	private String solutionPluginDir;
	private String pluginModelDir;

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}

	public String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return 插件所属的方案名称
	 */
	public String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * @return 插件根目录，其下有ApplicationPlugin.xml、model及binary
	 */
	public String getSolutionPluginDir() {
		return solutionPluginDir;
	}

	void setSolutionPluginDir(String solutionPluginDir) {
		this.solutionPluginDir = solutionPluginDir;
	}

	void setPluginModelDir(String pluginModelDir) {
		this.pluginModelDir = pluginModelDir;
	}

	/**
	 * @return 模型目录下的resource目录
	 */
	public File getPluginResourceDir() {
		return new File(pluginModelDir, "resource");
	}

	/**
	 * Maps entity name to file for one type, read from the plugin's model/got folders on each
	 * call, with the same folder rules as a solution.
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		return SolutionDefinition.getEntityFiles(pluginModelDir, entityType);
	}

	/**
	 * Maps entity id (the root element's id attribute) to the XML text of its file, for one type.
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return SolutionDefinition.getEntityDocumentMap(getEntityFiles(entityType));
	}

	/**
	 * 插件对所属方案实体的修改：插件model/got目录下该类型各实体文件的内容(按方案的目录规则)，
	 * 由调用方按实体id合并到方案中已有的实体上。
	 */
	public List<byte[]> getSolutionEntityBytes(EntityType entityType) {
		List<byte[]> entityBytes = new ArrayList<byte[]>();
		for (File entityFile : getEntityFiles(entityType).values()) {
			try {
				entityBytes.add(FileUtils.readFileToByteArray(entityFile));
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体节点文件错误：%s", entityFile.getAbsolutePath()), e);
			}
		}
		return entityBytes;
	}
}
