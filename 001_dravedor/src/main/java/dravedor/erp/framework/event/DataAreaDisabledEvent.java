/*
 * Carries the name of the disabled data area, a String, as the event source.
 */
package dravedor.erp.framework.event;

/**
 * 账套被禁用前发布的事件，source为账套名。
 */
public class DataAreaDisabledEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public DataAreaDisabledEvent(String dataArea) {
		super(dataArea);
	}
}
