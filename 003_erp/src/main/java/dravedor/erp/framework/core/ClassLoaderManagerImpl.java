/*
 * Hands out one LayerClassLoader per named layer, building the whole chain on the first lookup.
 * Each loader gets the loader of the layer below as its parent, and the root layer gets the loader
 * of this class. Layers missing from the chain can still be created on demand for app and ext,
 * depending on the current layer; any other unknown name fails with an ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderManagerImpl implements ClassLoaderManager {
    
    /** 记录层级对应的类加载器 */
    private Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<String, LayerClassLoader>();
    
    /** 标记是否已经初始化了层级类加载器 */
    private boolean initLayerClassLoader = false;
    
    /**
     * Builds the chain from the root layer upward. The root's parent is the loader of this class.
     * An upper layer named "Dravedor_ERP_No_More_Layer" ends the chain.
     */
    private void initLayerClassloader() {
        //根层类加载器以当前类的类加载器为父加载器
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // The root loader is stored first so each upper layer can find its lower layer's loader in
        // the map.
        LayerDefination rootLayerDefination = definationManager.getRootLayer();
        LayerClassLoader rootLayerClassLoader = new LayerClassLoader(rootLayerDefination.getLayerName(),
                this.getClass().getClassLoader());
        layerClassLoaders.put(rootLayerDefination.getLayerName(), rootLayerClassLoader);
        
        if (!"Dravedor_ERP_No_More_Layer"
                .equals(rootLayerDefination.getUpperLayer())) {
            LayerDefination currentLayerDefination = definationManager.getLayer(rootLayerDefination.getUpperLayer());
            while (currentLayerDefination != null) {
                // The parent is looked up by the lower layer's name, which works because layers
                // are added walking upward; e.g. if layer b names a as its lower layer, b's loader
                // gets a's as parent.
                LayerClassLoader layerClassLoader = new LayerClassLoader(currentLayerDefination.getLayerName(),
                        layerClassLoaders.get(currentLayerDefination.getLowerLayer()));
                layerClassLoaders.put(currentLayerDefination.getLayerName(), layerClassLoader);
                
                //当遇到定义为Gongqi_ERP_No_More_Layer的层级时，表明是层级链条的最顶层，直接结束初始化
                if ("Dravedor_ERP_No_More_Layer".equals(currentLayerDefination
                        .getUpperLayer())) {
                    return;
                }
                
                // The walk also stops when getLayer returns null for the named upper layer.
                currentLayerDefination = definationManager.getLayer(currentLayerDefination.getUpperLayer());
            }
        }
    }
    
    @Override
    public LayerClassLoader getCurrentLayerClassLoader() {
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
        return getLayerClassLoader(layerName);
    }
    
    @Override
    public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
        // This method and checkInit both lock the manager, so concurrent first calls build the
        // chain once.
        checkInit();
        LayerClassLoader layerClassLoader = layerClassLoaders.get(layerName);
        if (layerClassLoader == null) {
            try {
                LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
                // Fallback for a name absent from the chain: app is created when the current layer
                // is art or app, parented to the art loader, and cached for later calls.
                if ("app".equals(layerName) &&
                        (("art".equals(definationManager.getCurrentLayer().getLayerName()) 
                        || "app".equals(definationManager.getCurrentLayer()
                                .getLayerName())))) {
                    LayerClassLoader artLayerClassLoader = layerClassLoaders.get("art");
                    layerClassLoader = new LayerClassLoader(layerName, artLayerClassLoader);
                    layerClassLoaders.put("app", layerClassLoader);
                } else if ("ext".equals(layerName)
                        && ("app".equals(definationManager.getCurrentLayer()
                                .getLayerName()) || "ext".equals(definationManager
                                .getCurrentLayer().getLayerName()))) {
                    // Likewise ext, requested while the current layer is app or ext, is created
                    // with the app loader as parent and cached.
                    LayerClassLoader solutionLayerClassLoader = layerClassLoaders.get("app");
                    layerClassLoader = new LayerClassLoader(layerName, solutionLayerClassLoader);
                    layerClassLoaders.put("ext", layerClassLoader);
                }
            } catch (Exception e) {
                //不抛出异常，继续往下执行
            }
        }

        // Failures in the fallback are swallowed above, so an unknown name, a name outside the
        // app/ext rules or a failed fallback all end in an ERROR-type ERPException here.
        if (layerClassLoader == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("在层链中未找到层【%s】对应的类加载器",
                    layerName));
        }
        
        return layerClassLoader;
    }
    
    /** 检查是否初始化了层级类加载器，如果没有则进行初始化 */
    private synchronized void checkInit() {
        if (!initLayerClassLoader) {
            initLayerClassloader();
            // Set only after the build returns, so if it throws the flag stays false and the next
            // lookup retries.
            initLayerClassLoader = true;
        }
    }

    @Override
    public ClassLoader getFrameworkClassLoader() {
        // Resolved from FrameworkManager's class, not from the layer chain.
        return FrameworkManager.class.getClassLoader();
    }

}
