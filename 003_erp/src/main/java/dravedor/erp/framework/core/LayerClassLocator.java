/*
 * Lookup contract keyed by type and entity name, by full class name, or by entity id, plus
 * resetAll.
 */
package dravedor.erp.framework.core;

/**
 * 从当前层开始逐层向下定位层类。
 */
public interface LayerClassLocator {

	Class<?> getLayerClass(LayerClassType classType, String entityName);

	Class<?> getLayerClass(String classFullName);

	Class<?> getLayerClassById(String entityId);

	void resetAll();
}
