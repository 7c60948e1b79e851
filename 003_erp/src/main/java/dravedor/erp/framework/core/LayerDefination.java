/*
 * Mutable bean describing one layer: its identity from the layer file, the names of its neighbours
 * in the chain, its deployment mode and its directories. Directory setters take a File and store
 * its absolute path as a string. Entity lookups hand the model directory to SolutionDefinition and
 * reread the disk on every call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Map;


/**
 * 层定义：层定义文件（Layer.xml）中的信息、层在层链中的上下层及层的目录结构。
 * <p>包内的设置方法由LayerResolver使用，目录均存为绝对路径。
 */
public class LayerDefination
{
	private String layerName;
	private String layerLabel;
	private String layerNamespace;
	private String layerVersion;
	private String lowerLayer;
	/**
	 * Defaults to the marker, so a layer counts as topmost until setUpperLayer is called;
	 * lowerLayer has no default and stays null until it is set.
	 */
	private String upperLayer = LayerConstants.NO_MORE_LAYER;
	private LayerDeploymentMode deploymentMode;
	private String layerDir;
	private String layerModelDir;
	private String layerBinaryDir;

	public String getLayerName()
	{
		return layerName;
	}

	void setLayerName(String layerName)
	{
		this.layerName = layerName;
	}

	public String getLayerLabel()
	{
		return layerLabel;
	}

	void setLayerLabel(String layerLabel)
	{
		this.layerLabel = layerLabel;
	}

	public String getLayerNamespace()
	{
		return layerNamespace;
	}

	void setLayerNamespace(String layerNamespace)
	{
		this.layerNamespace = layerNamespace;
	}

	public String getLayerVersion()
	{
		return layerVersion;
	}

	void setLayerVersion(String layerVersion)
	{
		this.layerVersion = layerVersion;
	}

	/**
	 * 下层名称，根层为"Dravedor_ERP_No_More_Layer"
	 */
	public String getLowerLayer()
	{
		return lowerLayer;
	}

	void setLowerLayer(String lowerLayer)
	{
		this.lowerLayer = lowerLayer;
	}

	/**
	 * 上层名称，当前层（最上层）为"Dravedor_ERP_No_More_Layer"
	 */
	public String getUpperLayer()
	{
		return upperLayer;
	}

	/**
	 * Public, unlike the other setters, so code outside the package can link an upper layer.
	 */
	public void setUpperLayer(String upperLayer)
	{
		this.upperLayer = upperLayer;
	}

	public LayerDeploymentMode getDeploymentMode()
	{
		return deploymentMode;
	}

	void setDeploymentMode(LayerDeploymentMode deploymentMode)
	{
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 层目录（Layer.xml所在目录）
	 */
	public String getLayerDir()
	{
		return layerDir;
	}

	void setLayerDir(File layerDir)
	{
		// getAbsolutePath resolves a relative File against the process working directory at the
		// moment it is set.
		this.layerDir = layerDir.getAbsolutePath();
	}

	/**
	 * 层模型目录，其下为got及resource目录
	 */
	public String getLayerModelDir()
	{
		return layerModelDir;
	}

	void setLayerModelDir(File layerModelDir)
	{
		this.layerModelDir = layerModelDir.getAbsolutePath();
	}

	/**
	 * 层资源目录，如/l/model得到/l/model/resource
	 */
	public File getLayerResourceDir()
	{
		// If the model directory was never set, the null parent leaves a plain relative path named
		// resource.
		return new File(getLayerModelDir(), "resource");
	}

	/**
	 * 层二进制目录，其下为lib及classes目录（源码部署）或layer_&lt;层名称&gt;.jar（层包部署）
	 */
	public String getLayerBinaryDir()
	{
		return layerBinaryDir;
	}

	void setLayerBinaryDir(File layerBinaryDir)
	{
		this.layerBinaryDir = layerBinaryDir.getAbsolutePath();
	}

	/**
	 * 本层中指定名称的实体文件，不存在时返回null
	 */
	public File getEntityFile(EntityType entityType, String entityName)
	{
		// Builds the whole name-to-file map on each call just to pick one entry, which costs a
		// directory scan per lookup.
		return getEntityFiles(entityType).get(entityName);
	}

	/**
	 * 本层中一种实体的文件，K：实体名称（文件名去掉扩展名），V：实体文件。每次调用时从磁盘重新读取，
	 * 目录规则与方案定义相同。
	 */
	public Map<String, File> getEntityFiles(EntityType entityType)
	{
		return SolutionDefinition.getEntityFiles(getLayerModelDir(), entityType);
	}

	/**
	 * 本层中一种实体的XML文档，K：实体Id（实体节点的id属性），V：实体文件的XML文本
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType)
	{
		// Starts from a fresh file listing on each call, so the result reflects files changed
		// since the previous call.
		return SolutionDefinition.getEntityDocumentMap(getEntityFiles(entityType));
	}
}
