package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * Package-private base for initialization events. The listener dispatches on the concrete
 * subclass.
 */
class InitializeEvent extends ApplicationEvent {
	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source
	 *            the object on which the event initially occurred
	 */
	protected InitializeEvent(Object source) {
		super(source);
	}

}
