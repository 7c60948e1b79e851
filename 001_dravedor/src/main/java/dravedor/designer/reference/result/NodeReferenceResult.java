/*
 * Holds one problem found on one reference property; the referenced ids are set afterwards and
 * toString renders the whole finding.
 */
package dravedor.designer.reference.result;

/**
 * 一个节点的一个引用属性的检查结果
 */
public class NodeReferenceResult {

	private String nodeId;

	private String propertyName;

	private ResultType resultType;

	private String referenceEntityId;

	private String referenceEntityInnerId;

	public NodeReferenceResult(String nodeId, String propertyName, ResultType resultType) {
		this.nodeId = nodeId;
		this.propertyName = propertyName;
		this.resultType = resultType;
	}

	public void setReferenceEntityId(String referenceEntityId) {
		this.referenceEntityId = referenceEntityId;
	}

	public void setReferenceEntityInnerId(String referenceEntityInnerId) {
		this.referenceEntityInnerId = referenceEntityInnerId;
	}

	@Override
	public String toString() {
		// The inner id is appended after a slash only when set, e.g. entity T1 with inner f1
		// prints "T1/f1"; an unset entity id prints as null.
		return String.format("节点%s的属性%s引用%s%s：%s", nodeId, propertyName, referenceEntityId,
				referenceEntityInnerId == null ? "" : "/" + referenceEntityInnerId, resultType);
	}
}
