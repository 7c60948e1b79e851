/*
 * Keeps the chain of layer definitions as one ordered list, filled on first use by the
 * LayerResolver taken from ObjectContainer, with the topmost (current) layer at index 0 and the
 * root layer at the end. Every query resolves the list if it is still null, so callers need no
 * separate setup call. resolveLayers also triggers solution, plugin and extension resolution when
 * the matching app, plg or ext layer is present. New layers are only ever pushed onto the front,
 * after a check that the current layer is the one they build on.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

class LayerDefinationManagerImpl implements LayerDefinationManager {
	private static Logger log = Logger.getLogger(LayerDefinationManagerImpl.class);
	
	/**
	 * Ordered from current layer (index 0) down to root layer (last index); null until
	 * resolveLayers runs.
	 */
	private List<LayerDefination> layers;
	
	public LayerDefinationManagerImpl() {
	}

	@Override
	public synchronized boolean layerExists(String layerName) {
		// Lazy resolution: the first call of any lookup loads the whole chain.
		if(this.layers==null)
			this.resolveLayers();
		for(LayerDefination layer:this.layers){
			if(layer.getLayerName().equals(layerName)){
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized LayerDefination getLayer(String layerName) {
		if(this.layers==null)
			this.resolveLayers();
		for(LayerDefination layer:this.layers){
			if(layer.getLayerName().equals(layerName)){
				return layer;
			}
		}
		// An unknown name is an error rather than a null result, so callers such as getLayerLevel
		// can use the result directly.
		throw new ERPException(ERPExceptionType.WARN,String.format("在系统中找不到名称为%s的层！", layerName));
	}

	@Override
	public synchronized LayerDefination getCurrentLayer() {
		if(this.layers==null)
			this.resolveLayers();
		// The newest layer sits at the front of the list; an empty resolved list makes this get
		// throw IndexOutOfBoundsException.
		return this.layers.get(0);
	}
	
	@Override
	public synchronized LayerDefination getRootLayer() {
		if(this.layers==null)
			this.resolveLayers();
		return this.layers.get(this.layers.size()-1);
	}

	@Override
	public synchronized int getLayerLevel(String layerName) {
		// 层级别为层在层链中自根层（0）向上的位置，如sys、obj、iny、ent、app中app为4，有art层时app为5、ext为6
		LayerDefination layer = this.getLayer(layerName);
		// Reverses the list index so the root counts as 0. For example, in [app, ent, iny, obj,
		// sys] ent has index 1, giving 5 - 1 - 1 = 3.
		return this.layers.size() - 1 - this.layers.indexOf(layer);
	}

	@Override
	public synchronized void resolveLayers() {
		try {
			LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
			// Replaces any previous list, so layers added earlier by resolveLayer or the init
			// methods are dropped on a re-resolve.
			this.layers = layerResolver.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
			// layers is already set here, so layerExists does not recurse back into resolveLayers;
			// the monitor is re-entrant for this thread.
			if(this.layerExists("app"))
				ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();
			if(this.layerExists("plg"))
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
			if(this.layerExists("ext"))
				ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtensions();
		} catch (IOException e) {
			throw new ERPException("解析层时出现错误！", e);
		}
	}
	
	@Override
	public LayerDefination resolveLayer(Path layerDir){
		try {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(layerDir.toString());
			// 新增加的层必须要进行判重
			if (!this.layerExists(layerDefination.getLayerName())) {
				LayerDefination currentLayer = this.getCurrentLayer();
				// 判断要增加的层是否是直接基于当前层开发的
				if (layerDefination.getLowerLayer().equals(currentLayer.getLayerName())) {
					// Insertion at 0 makes the new layer the current one, so getLayerLevel of
					// every existing layer stays unchanged.
					this.layers.add(0, layerDefination);
					return layerDefination;
				} else {
					throw new ERPException(ERPExceptionType.ERROR, String.format("%s层加入定义管理器失败，%s不是直接基于%s层构建的模型",
							layerDefination.getLayerName(),layerDefination.getLayerName(),currentLayer.getLayerName()));
				}
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("层定义管理器已经存在%s层，无法重复增加", layerDefination.getLayerName()));
			}
		} catch (IOException e) {
			throw new ERPException("解析层时出现错误！", e);
		}
	}

	@Override
	public synchronized void initSolutionLayerDefination() {
		// Guards against a second app layer, which would break the name lookups that return the
		// first match.
		if(this.layerExists("app")){
			throw new ERPException(ERPExceptionType.WARN,"当前层链中已经存在方案层，不允许重复初始化层定义");
		}
		// 判断当前环境层链的是否是企业层，如果不是，则不允许构建方案层，并抛出异常
		LayerDefination currentLayer = this.getCurrentLayer();
		String enterpriseLayerCode = "ent";
		String solutionLayerCode = "app";
		// The solution layer may only be stacked directly on the enterprise layer.
		if(!enterpriseLayerCode.equals(currentLayer.getLayerName())){
			throw new ERPException(String.format("无法构建方案层%s，当前运行时环境层链的当前层非%s层", solutionLayerCode,enterpriseLayerCode));
		}
		// 创建方案层目录
		log.info(String.format("动态构建方案层%s", solutionLayerCode));
		Path solutionLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeSolutionLayerDir();
		// 解析方案层
		try {
			LayerDefination solutionLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionLayerDir.toString());
			// After this, getCurrentLayer returns app, which is the precondition of
			// initSolutionPluginLayerDefination.
			this.layers.add(0, solutionLayer);
		} catch (IOException e) {
			throw new ERPException(String.format("动态构建方案层%s错误", solutionLayerCode),e);
		}
	}
	
	@Override
	public void initSolutionPluginLayerDefination() {
		if(this.layerExists("plg")){
			throw new ERPException(ERPExceptionType.WARN,"当前层链中已经存在方案插件层，不允许重复初始化层定义");
		}
		// 判断当前环境层链的是否是方案层，如果不是，则不允许构建方案插件层，并抛出异常
		LayerDefination currentLayer = this.getCurrentLayer();
		String solutionLayerCode = "app";
		String solutionPluginLayerCode = "plg";
		if(!solutionLayerCode.equals(currentLayer.getLayerName())){
			throw new ERPException(String.format("无法构建方案插件层%s，当前运行时环境层链的当前层非%s层", solutionPluginLayerCode,solutionLayerCode));
		}
		// 创建方案插件层目录
		log.info(String.format("动态构建方案插件层%s", solutionPluginLayerCode));
		Path solutionPluginLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeSolutionPluginLayerDir();
		// 解析方案插件层
		try {
			LayerDefination solutionPluginLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionPluginLayerDir.toString());
			this.layers.add(0, solutionPluginLayer);
		} catch (IOException e) {
			throw new ERPException(String.format("动态构建方案插件层%s错误", solutionPluginLayerCode),e);
		}
	}
	
	@Override
	public void initExntensionLayerDefination() {
		if(this.layerExists("ext")){
			throw new ERPException(ERPExceptionType.WARN,"当前层链中已经存在方案扩展层，不允许重复初始化层定义");
		}
		// 判断当前环境层链的是否是方案层或方案插件层，如果不是，则不允许构建方案扩展层，并抛出异常
		LayerDefination currentLayer = this.getCurrentLayer();
		String solutionLayerCode = "app";
		String solutionPluginLayerCode = "plg";
		String solutionExtensionLayerCode = "ext";
		// Accepted current layers are app or plg; anything else is rejected before any directory
		// is created.
		if(!solutionPluginLayerCode.equals(currentLayer.getLayerName())&&!solutionLayerCode.equals(currentLayer.getLayerName())){
			throw new ERPException(String.format("无法构建方案扩展层%s，当前运行时环境层链的当前层非%s或%s层", solutionExtensionLayerCode,solutionLayerCode,solutionPluginLayerCode));
		}
		// Ensures the order app, plg, ext: when only app exists, plg is built first and becomes
		// current, so ext always ends up above plg.
		if(solutionLayerCode.equals(currentLayer.getLayerName())){
			// 如果当前环境层链的当前层是方案层，则先初始化方案插件层
			this.initSolutionPluginLayerDefination();
		}
		// 创建方案扩展层目录
		log.info(String.format("动态构建方案扩展层%s", solutionExtensionLayerCode));
		Path solutionExtensionLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeExntensionLayerDir();
		// 解析方案扩展层
		try {
			LayerDefination solutionExtensionLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionExtensionLayerDir.toString());
			this.layers.add(0, solutionExtensionLayer);
			// 重新设置方案层定义的上层
			LayerDefination solutionLayerDefination = this.getLayer(solutionLayerCode);
			solutionLayerDefination.setUpperLayer(solutionPluginLayerCode);
			this.getLayer(solutionPluginLayerCode).setUpperLayer(solutionExtensionLayerCode);
		} catch (IOException e) {
			throw new ERPException(String.format("动态构建方案扩展层%s错误", solutionExtensionLayerCode),e);
		}
	}
}
