/*
 * Contract for producing GOT node ids inside a solution plugin, keyed by plugin name and entity
 * type.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案插件中GOT节点的id生成器，id形如&lt;方案插件名称&gt;.&lt;序号&gt;
 */
public interface SolutionPluginGOTIdGenerator {

	public String getId(String solutionPluginName, EntityType entityType);
}
