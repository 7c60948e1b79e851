/*
 * Initialization event for a named solution, with the name also passed as the event source.
 */
package dravedor.erp.gotmodel.event;

public class InitializeSolutionEvent extends InitializeEvent {

	private String solutionName;

	public InitializeSolutionEvent(String solutionName) {
		super(solutionName);

		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return this.solutionName;
	}
}
