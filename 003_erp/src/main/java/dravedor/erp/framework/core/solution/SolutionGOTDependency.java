/*
 * Plain holder for one gotDependency entry, which SolutionResolverImpl fills from the trimmed
 * layer, got-type, got-id and got-name child elements; got-type goes through EntityType.valueOf,
 * so gotType always holds an enum constant.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案依赖的下层GOT实体节点，对应Application.xml中的gotDependency
 */
public class SolutionGOTDependency {
	private String layer;
	private String gotId;
	private String gotName;
	private EntityType gotType;

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public String getGOTId() {
		return gotId;
	}

	public void setGOTId(String gotId) {
		this.gotId = gotId;
	}

	public String getGOTName() {
		return gotName;
	}

	public void setGOTName(String gotName) {
		this.gotName = gotName;
	}

	public EntityType getGOTType() {
		return gotType;
	}

	public void setGOTType(EntityType gotType) {
		this.gotType = gotType;
	}
}
