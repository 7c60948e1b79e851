/*
 * Contract for producing GOT node ids inside a solution, keyed by solution name and entity type.
 */
package dravedor.designer.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案中GOT节点的id生成器，id形如&lt;方案名称&gt;.&lt;序号&gt;
 */
public interface SolutionGOTIdGenerator {

	public String getId(String solutionName, EntityType entityType);
}
