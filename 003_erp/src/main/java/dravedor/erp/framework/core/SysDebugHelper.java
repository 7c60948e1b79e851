/*
 * Lazily creates a single process-wide debug hook, loading its concrete class by name through the
 * class loader of the current layer, with the app and ext layers both using the art layer's
 * implementation. Subclasses receive callbacks for client calls in and out, record inserts,
 * updates and deletes, queries, web exceptions and named cut-in points.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

public abstract class SysDebugHelper {
    private static SysDebugHelper instance;

    public static synchronized SysDebugHelper getInstance() {
        if (instance == null) {
            // The layer is read only on the first successful call; later calls return the cached
            // instance whatever the current layer then is.
            String layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
            //如果层名为APP层或EXT层，通过art层名调用art的SysDebugHelper
            if("app".equals(layer) || "ext".equals(layer)){
                layer = "art";
            }
            try {
                LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                        .getLayerClassLoader(layer);
                // For example, layer "art" loads dravedor.erp.layers.art.core.SysDebugHelper. Any
                // load, instantiation or cast failure becomes an ERPException and leaves instance
                // null, so the next call tries again.
                instance = (SysDebugHelper) classLoader
                        .loadClass(String.format("dravedor.erp.layers.%s.core.SysDebugHelper", layer)).newInstance();
            } catch (Exception e) {
                throw new ERPException("获取实例出错", e);
            }
        }
        return instance;
    }

    public abstract void clientCallIn(Object param, boolean isAsync);

    public abstract void clientCallOut(Object result);

    public abstract void recordInsert(Object result);

    public abstract void recordUpdate(Object result);

    public abstract void recordDelete(Object result);

    public abstract void hql(String hql, Object... params);

    public abstract void webException(Exception e);

    public abstract void anyCutIn(String pointName, Object... params);

}
