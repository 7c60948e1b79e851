/*
 * Builds one Layer object for each entry of the layer chain and runs registration, initialization
 * and teardown across them. The constructor starts at the current layer and follows each
 * definition's lower-layer name until it reaches NO_MORE_LAYER, so the list holds the current
 * layer first and the root last. The app, plg and ext layers get a SolutionsLayer. Every other
 * layer instantiates its own layer class through that layer's class loader. Registration and
 * initialization run root-first; destruction runs current-first.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 为层链中的每一层构造层对象：各层的层类dravedor.erp.layers.&lt;层名称&gt;.core.Layer经该层的类加载器
 * 加载；方案层、方案插件层及方案扩展层按方案各有类加载器，没有层类，其层内对象由SolutionManager及
 * SolutionExtensionManager负责。
 */
class LayerManagerImpl implements LayerManager
{
	private static Logger log = Logger.getLogger(LayerManagerImpl.class);

	/**
	 * 各层的层对象，当前层在最前，根层在最后
	 */
	private List<Layer> layers = new ArrayList<Layer>();

	/**
	 * LayerDefinationManager must already be registered in ObjectContainer, and so must
	 * ClassLoaderManager whenever the chain holds a layer other than app, plg or ext.
	 */
	public LayerManagerImpl()
	{
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getCurrentLayer();
		while (true)
		{
			String layerName = layerDefination.getLayerName();
			Layer layer;
			if (LayerConstants.SOLUTION_LAYER.equals(layerName) || "plg".equals(layerName)
					|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName))
			{
				layer = new SolutionsLayer();
			}
			else
			{
				String layerClassName = String.format(LayerConstants.LAYER_CLASS_FULLNAME_FORMAT, layerName);
				log.info(String.format("构造%s层的层类：%s", layerName, layerClassName));
				try
				{
					LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
							.getLayerClassLoader(layerName);
					// A class that is not found, is abstract, or lacks an accessible no-arg
					// constructor is rethrown as ERPException naming both the layer and the class.
					layer = (Layer) layerClassLoader.loadClass(layerClassName).newInstance();
				}
				catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
				{
					throw new ERPException(String.format("构建%s层实例对象%s错误", layerName, layerClassName), e);
				}
			}
			// The name comes from the definition, not from the class, which is how a
			// SolutionsLayer later knows whether it stands for app, plg or ext.
			layer.setLayerName(layerName);
			layers.add(layer);

			// The check runs after the add, so the root layer is always included and the list is
			// never empty.
			if (LayerConstants.NO_MORE_LAYER.equals(layerDefination.getLowerLayer()))
				break;
			layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
		}
	}

	@Override
	public Layer getCurrentLayer()
	{
		// Index 0 is safe because the constructor adds at least one layer before it can stop.
		return layers.get(0);
	}

	@Override
	public void registerObjects()
	{
		// 自根层向上，上层注册的对象覆盖下层注册的同一接口的对象
		for (int i = layers.size() - 1; i >= 0; i--)
		{
			Layer layer = layers.get(i);
			log.info(String.format("注册%s层中的托管对象", layer.getLayerName()));
			layer.registerObjects();
		}
	}

	@Override
	public void initLayers()
	{
		// Root-first, like registerObjects, so each layer's initialize runs only after every layer
		// below it has been initialized.
		for (int i = layers.size() - 1; i >= 0; i--)
		{
			Layer layer = layers.get(i);
			log.info(String.format("初始化%s层", layer.getLayerName()));
			layer.initialize();
		}
	}

	@Override
	public void destroyLayers()
	{
		// 自当前层向下依次销毁
		for (Layer layer : layers)
		{
			log.info(String.format("销毁%s层", layer.getLayerName()));
			// This is the reverse of the init order, so an upper layer is destroyed while the
			// layers beneath it are still live.
			layer.destroy();
		}
	}

	/**
	 * 方案层（app）、方案插件层（plg）及方案扩展层（ext）的层对象。方案层的方案由SolutionManager、
	 * 方案扩展层的方案扩展由SolutionExtensionManager注册、初始化和销毁；方案插件层在此没有要做的工作。
	 */
	private static class SolutionsLayer extends Layer
	{
		@Override
		public void registerObjects()
		{
			// plg matches neither branch, so in all three phases its SolutionsLayer does nothing.
			if (LayerConstants.SOLUTION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionManager.class).registerObjects();
			else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects();
		}

		@Override
		public void initialize()
		{
			if (LayerConstants.SOLUTION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionManager.class).initialize();
			else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionExtensionManager.class).initialize();
		}

		@Override
		public void destroy()
		{
			if (LayerConstants.SOLUTION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionManager.class).destroy();
			else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(getLayerName()))
				ObjectContainer.getInstance(SolutionExtensionManager.class).destroy();
		}
	}
}
