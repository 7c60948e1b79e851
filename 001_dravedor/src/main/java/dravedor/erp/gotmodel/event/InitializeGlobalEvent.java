/*
 * Application-wide initialization event whose source is a fixed label string.
 */
package dravedor.erp.gotmodel.event;

public class InitializeGlobalEvent extends InitializeEvent {

	public InitializeGlobalEvent() {
		super("Initialize Global");
	}

}
