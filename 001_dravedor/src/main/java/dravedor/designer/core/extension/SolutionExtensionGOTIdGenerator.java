/*
 * Contract for producing GOT node ids inside a solution extension, keyed by solution name and
 * entity type.
 */
package dravedor.designer.core.extension;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案扩展中GOT节点的id生成器，id在所扩展方案的名称之下，形如&lt;方案名称&gt;.&lt;序号&gt;
 */
public interface SolutionExtensionGOTIdGenerator {

	public String getId(String solutionName, EntityType entityType);
}
