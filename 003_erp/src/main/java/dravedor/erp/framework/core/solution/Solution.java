/*
 * Base class of a loaded solution; id and name come from a SolutionDefinition set within this
 * package, and subclasses implement registration, initialization and teardown.
 */
package dravedor.erp.framework.core.solution;

public abstract class Solution {

	private SolutionDefinition solutionDefinition;

	/**
	 * Both getters throw NullPointerException until setSolutionDefination has been called.
	 */
	public String getSolutionId() {
		return solutionDefinition.getSolutionId();
	}

	public String getSolutionName() {
		return solutionDefinition.getSolutionName();
	}

	void setSolutionDefination(SolutionDefinition solutionDefinition) {
		this.solutionDefinition = solutionDefinition;
	}

	public abstract void registerObjects();

	public abstract void initialize();

	public abstract void destroy();
}
