/*
 * Turns the entries of a layers root into LayerDefination objects and orders them into a chain.
 * resolveLayers keeps files whose names end with the package suffix and directories holding the
 * layer config file. It resolves each through resolveLayer, de-duplicates by layer name, then
 * links the chain upward from the single root. A package is unzipped into a temporary folder and
 * then read like a source directory. The make*LayerDir methods write a new layer directory whose
 * lower layer is the current layer held by LayerDefinationManager.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 层目录（含Layer.xml的目录）为源码部署的层，层包（layer_&lt;层名称&gt;.lyr）为层包部署的层，
 * 层包解压到临时目录后按层目录解析。各层由层定义文件中的下层名称连成层链。
 */
public class LayerResolverImpl implements LayerResolver
{
	private static Logger log = Logger.getLogger(LayerResolverImpl.class);

	@Override
	public List<LayerDefination> resolveLayers(String layersRoot) throws IOException
	{
		log.info(String.format("开始解析层，层的根目录为：%s", layersRoot));

		File layersRootDir = new File(layersRoot);
		// A missing path and a plain file are both rejected before listing, with a WARN-level
		// exception.
		if (!layersRootDir.exists() || !layersRootDir.isDirectory())
		{
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的层定义根目录：%s", layersRoot));
		}

		// Anything else in the root, such as stray files or folders without the config file, is
		// skipped rather than rejected.
		File[] files = layersRootDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				if (file.isFile())
				{
					return isLayerFile(file);
				}
				else if (file.isDirectory())
				{
					return isLayerDir(file);
				}
				else
				{
					return false;
				}
			}
		});

		// K：层名称，V：层定义
		Map<String, LayerDefination> layerMap = new LinkedHashMap<String, LayerDefination>();
		for (File file : files)
		{
			LayerDefination layer = resolveLayer(file.getAbsolutePath());
			// Example: ent present both as layer_ent.lyr and as an ent directory keeps the
			// package, whichever is listed first. Two packages or two directories that both
			// declare ent fail.
			LayerDefination existedLayer = layerMap.get(layer.getLayerName());
			if (existedLayer == null)
			{
				layerMap.put(layer.getLayerName(), layer);
			}
			else if (existedLayer.getDeploymentMode() != layer.getDeploymentMode())
			{
				// 同一层既有层目录又有层包时，以层包部署的层优先
				log.warn(String.format("系统中存在两个%s层，将以Package部署模式的层优先！", layer.getLayerName()));
				if (layer.getDeploymentMode() == LayerDeploymentMode.Package)
				{
					layerMap.put(layer.getLayerName(), layer);
				}
			}
			else
			{
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("系统中存在两个%s部署模式的%s层！", layer.getDeploymentMode(), layer.getLayerName()));
			}
		}

		// 自根层（下层为Dravedor_ERP_No_More_Layer的层）向上连成层链，最上层为当前层
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		LayerDefination currentLayer = null;
		// The root is the definition whose lower layer is NO_MORE_LAYER. Exactly one must exist;
		// zero or two abort resolution.
		for (LayerDefination layer : layerMap.values())
		{
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
			{
				if (currentLayer != null)
				{
					throw new ERPException(ERPExceptionType.ERROR, String.format("系统中存在两个根层：%s、%s",
							currentLayer.getLayerName(), layer.getLayerName()));
				}
				currentLayer = layer;
			}
		}
		if (currentLayer == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("在%s中找不到根层", layersRoot));
		}
		layers.add(currentLayer);
		// Each pass scans every definition for the one naming currentLayer as its lower layer, and
		// a fork above any layer aborts. Example: for sys<-ent<-app the walk goes sys, ent, app,
		// then finds nothing above app, giving [app, ent, sys] with upperLayer set on each.
		while (true)
		{
			LayerDefination upperLayer = null;
			for (LayerDefination layer : layerMap.values())
			{
				if (currentLayer.getLayerName().equals(layer.getLowerLayer()))
				{
					if (upperLayer != null)
					{
						throw new ERPException(ERPExceptionType.ERROR, String.format("%s层之上存在两个层：%s、%s",
								currentLayer.getLayerName(), upperLayer.getLayerName(), layer.getLayerName()));
					}
					upperLayer = layer;
				}
			}
			if (upperLayer == null)
			{
				// The topmost layer records NO_MORE_LAYER as its upper layer, mirroring how the
				// root records it as its lower layer.
				currentLayer.setUpperLayer(LayerConstants.NO_MORE_LAYER);
				break;
			}
			currentLayer.setUpperLayer(upperLayer.getLayerName());
			// Inserting at index 0 keeps the highest layer found so far at the front, so the
			// current layer leads the returned list.
			layers.add(0, upperLayer);
			currentLayer = upperLayer;
		}

		// 下层不在层链中的层不能加入层链
		for (LayerDefination layer : layerMap.values())
		{
			// Any definition the upward walk never reached fails here, for example one whose lower
			// layer names a layer absent from the root.
			if (!layers.contains(layer))
			{
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s层的下层%s不在层链中",
						layer.getLayerName(), layer.getLowerLayer()));
			}
		}

		log.info(String.format("共解析出%s个层，当前层为%s", layers.size(), layers.get(0).getLayerName()));
		return layers;
	}

	@Override
	public LayerDefination resolveLayer(String layerPath) throws IOException
	{
		File layerFile = new File(layerPath);
		LayerDefination layer = null;
		// 层包为层包部署，层目录为源码部署
		if (layerFile.isFile() && isLayerFile(layerFile))
		{
			layer = resolveLayerPackage(layerFile);
			// The mode is set after parsing so that resolveLayers can compare a package copy and a
			// source copy of the same layer.
			layer.setDeploymentMode(LayerDeploymentMode.Package);
		}
		else if (layerFile.isDirectory() && isLayerDir(layerFile))
		{
			layer = resolveLayerDir(layerFile);
			layer.setDeploymentMode(LayerDeploymentMode.Source);
		}
		else
		{
			// A path that does not exist also ends up here.
			throw new ERPException(String.format("%s并不是符合层规范的层目录或层包！", layerFile.getName()));
		}
		return layer;
	}

	@Override
	public Path makeSolutionLayerDir()
	{
		return makeLayerDir(LayerConstants.SOLUTION_LAYER);
	}

	@Override
	public Path makeSolutionPluginLayerDir()
	{
		return makeLayerDir("plg");
	}

	@Override
	public Path makeExntensionLayerDir()
	{
		return makeLayerDir(LayerConstants.SOLUTION_EXTENSION_LAYER);
	}

	/**
	 * 在层根目录下创建层目录及其模型目录，并写入以当前层为下层的层定义文件
	 */
	private Path makeLayerDir(String layerName)
	{
		// LayerDefinationManager must hold a current layer; the new layer is written directly
		// above it.
		String lowerLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		File layerDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), layerName);
		// mkdirs also creates the layer directory itself, so it exists before the config file is
		// written into it.
		new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME).mkdirs();

		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("layer");
		root.addElement("name").setText(layerName);
		root.addElement("lowerLayer").setText(lowerLayer);
		// Generated layers never enable spec extension and write no version, label or nameSpace
		// element, so resolveLayerDir later reads those as null.
		root.addElement("enableSpec").setText(Boolean.toString(false));
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		FileUtils.writeDocumentToFile(new File(layerDir, LayerConstants.LAYER_CONFIG_FILE), doc);

		log.info(String.format("创建%s层目录%s，下层为%s", layerName, layerDir.getAbsolutePath(), lowerLayer));
		return layerDir.toPath();
	}

	private boolean isLayerFile(File file)
	{
		// Only the name suffix is checked here; the package's contents are checked later in
		// resolveLayerPackage.
		return file.exists() && file.isFile() && file.getName().endsWith(LayerConstants.LAYER_PACKAGE_SUFFIX);
	}

	private boolean isLayerDir(File file)
	{
		// A directory counts as a layer only when the config file inside it is a regular file.
		return file.exists() && file.isDirectory() && new File(file, LayerConstants.LAYER_CONFIG_FILE).isFile();
	}

	private LayerDefination resolveLayerPackage(File layerFile) throws IOException
	{
		// 例如layer_ent.lyr解压到临时目录下的unpacklayers/layer_ent，先清除以前解压的内容
		File layerTempDir = new File(FileUtils.getTempDirectory(),
				String.format("/unpacklayers/%s", FilenameUtils.getBaseName(layerFile.getName())));
		// Deleting first keeps files from an earlier unzip of the same package out of this parse.
		FileUtils.deleteQuietly(layerTempDir);
		layerTempDir.mkdirs();

		ZipUtil.unZipFiles(layerFile.getAbsolutePath(), layerTempDir.getAbsolutePath());

		// The config file must sit at the root of the zip, not inside a subfolder of it.
		if (!isLayerDir(layerTempDir))
		{
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层包中不存在层定义文件%s：%s", LayerConstants.LAYER_CONFIG_FILE, layerFile.getAbsolutePath()));
		}
		// The returned definition's layer, model and binary directories point into this temporary
		// folder, not at the package file.
		return resolveLayerDir(layerTempDir);
	}

	private LayerDefination resolveLayerDir(File layerDir)
	{
		File layerConfigFile = new File(layerDir, LayerConstants.LAYER_CONFIG_FILE);
		Element root = FileUtils.readFileToDocument(layerConfigFile).getRootElement();
		if (!"layer".equals(root.getName()))
		{
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层的定义不合法：%s", layerConfigFile.getAbsolutePath()));
		}

		String layerName = root.elementTextTrim("name");
		// A missing name element yields null and is rejected along with names that fail
		// LAYER_NAME_REGEX.
		if (layerName == null || !layerName.matches(LayerConstants.LAYER_NAME_REGEX))
		{
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层名称%s不合法：%s", layerName, layerConfigFile.getAbsolutePath()));
		}

		LayerDefination layer = new LayerDefination();
		layer.setLayerName(layerName);
		// A missing lowerLayer element yields null, which never matches NO_MORE_LAYER or any layer
		// name, so such a layer fails the chain check in resolveLayers.
		layer.setLowerLayer(root.elementTextTrim("lowerLayer"));
		layer.setLayerVersion(root.elementTextTrim("version"));
		layer.setLayerLabel(root.elementTextTrim("label"));
		layer.setLayerNamespace(root.elementTextTrim("nameSpace"));
		layer.setLayerDir(layerDir);
		layer.setLayerModelDir(new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME));
		layer.setLayerBinaryDir(new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME));
		return layer;
	}
}
