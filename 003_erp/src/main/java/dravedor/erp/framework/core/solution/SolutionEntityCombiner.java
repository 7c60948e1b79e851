package dravedor.erp.framework.core.solution;

import org.dom4j.Element;

/**
 * 方案实体节点合并器：把上层（插件）对实体节点的修改合并到原实体节点元素中
 */
public interface SolutionEntityCombiner {
	/**
	 * @param entity 被合并的实体节点元素，合并结果写回此元素
	 * @param combinedEntity 要合并进来的实体节点元素
	 */
	void combineEntity(Element entity, Element combinedEntity);
}
