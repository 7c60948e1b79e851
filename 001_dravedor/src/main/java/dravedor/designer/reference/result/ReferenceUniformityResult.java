/*
 * Collects the node-level problems for one entity id; getNodeResults returns the internal list
 * itself, so additions through it land here.
 */
package dravedor.designer.reference.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个实体的引用一致性检查结果，含其各节点的问题
 */
public class ReferenceUniformityResult {

	private String entityId;

	private List<NodeReferenceResult> nodeResults = new ArrayList<NodeReferenceResult>();

	public ReferenceUniformityResult(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void addNodeResult(NodeReferenceResult nodeResult) {
		nodeResults.add(nodeResult);
	}

	public List<NodeReferenceResult> getNodeResults() {
		return nodeResults;
	}
}
