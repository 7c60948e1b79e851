/*
 * Carries the name of the activated data area, a String, as the event source.
 */
package dravedor.erp.framework.event;

/**
 * 账套被启用后发布的事件，source为账套名。
 */
public class DataAreaActivatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public DataAreaActivatedEvent(String dataArea) {
		super(dataArea);
	}
}
