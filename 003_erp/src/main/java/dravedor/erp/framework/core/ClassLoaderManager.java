package dravedor.erp.framework.core;

/**
 * 类加载器管理
 */
public interface ClassLoaderManager {
    
    /**
     * 获取当前层对应的类加载器。
     * @return 获取当前层对应的类加载器
     */
    public LayerClassLoader getCurrentLayerClassLoader();
    
    /**
     * 根据层级获取对应的类加载器。
     * @param layerName 层级名称
     * @return 层级对应的类加载器
     */
    public LayerClassLoader getLayerClassLoader(String layerName);
    
    /**
     * 获取ERP框架ClassLoader。
     * @return ERP框架ClassLoader
     */
    public ClassLoader getFrameworkClassLoader();

}
