/*
 * Base listener for initialization events. onApplicationEvent routes each event by its runtime
 * subclass to one of three empty hooks that subclasses override.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationListener;

public class InitializeEventListener implements ApplicationListener<InitializeEvent> {

	@Override
	public final void onApplicationEvent(InitializeEvent event) {
		// Any other InitializeEvent subclass matches no branch and is ignored. Because the method
		// is final, subclasses can change only the hooks.
		if (event instanceof InitializeGlobalEvent) {
			onInitializeGlobalEvent((InitializeGlobalEvent) event);
		} else if (event instanceof InitializeSolutionEvent) {
			onInitializeSolutionEvent((InitializeSolutionEvent) event);
		} else if (event instanceof InitializeFormEvent) {
			onInitializeFormEvent((InitializeFormEvent) event);
		}
	}

	protected void onInitializeGlobalEvent(InitializeGlobalEvent event) {

	}

	public void onInitializeSolutionEvent(InitializeSolutionEvent event) {

	}

	protected void onInitializeFormEvent(InitializeFormEvent event) {

	}
}
