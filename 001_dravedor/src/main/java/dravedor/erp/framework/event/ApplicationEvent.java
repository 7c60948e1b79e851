/*
 * Base class for application events; EventObject rejects a null source with
 * IllegalArgumentException.
 */
package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 应用事件的基类，source为事件最初发生的对象。
 */
public abstract class ApplicationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ApplicationEvent(Object source) {
		super(source);
	}
}
