/*
 * Builds and caches one LayerClassLoader per layer. Each loader's parent is the loader of the
 * layer below it, and the root layer's loader sits on the class loader of this class. The chain is
 * built lazily, on the first getLayerClassLoader call, through checkInit. After that, requests for
 * "app", "plg" or "ext" that are missing from the chain may create a loader on demand, depending
 * on the current layer. Any other unknown name ends in an ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderManagerImpl implements ClassLoaderManager {

  /**
   * Keyed by layer name. It is filled first by initLayerClassloader and later by the on-demand
   * branches of getLayerClassLoader.
   */
  private Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<String, LayerClassLoader>();
  /**
   * Set only after the chain has been built, and read and written only inside the synchronized
   * checkInit.
   */
  private boolean initLayerClassLoader = false;

  /**
   * Walks upward from the root, so each layer's lower-layer loader is already in the map when that
   * layer's loader is created. The walk stops when getLayer returns null or when a layer's upper
   * layer is the end marker.
   */
  private void initLayerClassloader() {
    // 初始化layer ClassLoader
    LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
    LayerDefination rootLayerDefination = definationManager.getRootLayer();
    LayerClassLoader rootLayerClassLoader = new LayerClassLoader(rootLayerDefination.getLayerName(),
       getClass().getClassLoader());
    layerClassLoaders.put(rootLayerDefination.getLayerName(), rootLayerClassLoader);
    // "Dravedor_ERP_No_More_Layer" ends the chain. A root with that upper layer gets only its own
    // loader.
    if (!"Dravedor_ERP_No_More_Layer".equals(rootLayerDefination.getUpperLayer())) {
      LayerDefination currentLayerDefination = definationManager.getLayer(rootLayerDefination.getUpperLayer());
      while (currentLayerDefination != null) {
        LayerClassLoader layerClassLoader = new LayerClassLoader(currentLayerDefination.getLayerName(),
            layerClassLoaders.get(currentLayerDefination.getLowerLayer()));
        layerClassLoaders.put(currentLayerDefination.getLayerName(), layerClassLoader);
        if ("Dravedor_ERP_No_More_Layer".equals(currentLayerDefination.getUpperLayer()))
          break;
        currentLayerDefination = definationManager.getLayer(currentLayerDefination.getUpperLayer());
      }
    }
  }

  /**
   * Resolves the current layer's name and delegates, so it shares the lazy initialisation and the
   * on-demand creation below.
   */
  @Override
  public LayerClassLoader getCurrentLayerClassLoader() {
    LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
    String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
    return getLayerClassLoader(layerName);
  }

  @Override
  public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
    checkInit();
    LayerClassLoader layerClassLoader = layerClassLoaders.get(layerName);
    if (layerClassLoader == null) {
      try {
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Each on-demand branch applies only to particular pairs of requested and current layer.
        // For example, requesting "app" while the current layer is "ent" creates an "app" loader
        // whose parent is the "ent" loader.
        if ("app".equals(layerName)
            && ("ent".equals(definationManager.getCurrentLayer().getLayerName()) || "app"
              .equals(definationManager.getCurrentLayer().getLayerName()))) {
          // 当前层为ent或app时,在ent层类加载器之上创建app层类加载器
          LayerClassLoader entLayerClassLoader = this.layerClassLoaders.get("ent");
          layerClassLoader = new LayerClassLoader(layerName, entLayerClassLoader);
          this.layerClassLoaders.put("app", layerClassLoader);
        } else if ("plg".equals(layerName)
            && ("app".equals(definationManager.getCurrentLayer().getLayerName()) || "plg"
              .equals(definationManager.getCurrentLayer().getLayerName()))) {
          // 当前层为app或plg时,在app层类加载器之上创建plg层类加载器
          LayerClassLoader solutionLayerClassLoader = layerClassLoaders.get("app");
          layerClassLoader = new LayerClassLoader(layerName, solutionLayerClassLoader);
          this.layerClassLoaders.put("plg", layerClassLoader);
        } else if ("ext".equals(layerName)
            && ("app".equals(definationManager.getCurrentLayer().getLayerName()) || "ext"
              .equals(definationManager.getCurrentLayer().getLayerName()))) {
          // 当前层为app或ext时,在plg层类加载器之上创建ext层类加载器
          LayerClassLoader solutionPluginLayerClassLoader = getLayerClassLoader("plg");
          layerClassLoader = new LayerClassLoader(layerName, solutionPluginLayerClassLoader);
          this.layerClassLoaders.put("ext", layerClassLoader);
        }
      } catch (Exception e) {
        // 异常被忽略,找不到类加载器时在下方统一抛出
      }
    }
    // Reached for layer names that are not in the chain and that no branch above created.
    if (layerClassLoader == null) {
      // 抛出异常
      throw new ERPException(ERPExceptionType.ERROR, String.format("在层链中未找到层【%s】对应的类加载器", layerName));
    }
    return layerClassLoader;
  }

  /* 延迟初始化各层类加载器 */
  private synchronized void checkInit() {
    // The flag is set only after initLayerClassloader returns. If initialisation throws, the flag
    // stays false and the next call tries again.
    if (!this.initLayerClassLoader) {
      this.initLayerClassloader();
      this.initLayerClassLoader = true;
    }
  }

  @Override
  public ClassLoader getFrameworkClassLoader() {
    // Independent of the layer map; it is whatever loaded FrameworkManager.
    return FrameworkManager.class.getClassLoader();
  }

}
