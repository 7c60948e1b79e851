/*
 * Form event for an editor lookup, carrying the editor name, a map of editor values and the
 * QueryTable used for the lookup.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.Map;

public class LookupEditorEvent extends FormEvent {

	private String editorName;

	/**
	 * Stored by reference, so changes made through getEditors reach the map the caller passed in.
	 */
	private Map<String, Object> editors;

	private QueryTable queryTable;

	public LookupEditorEvent(String formId, String editorName, Map<String, Object> editors, QueryTable queryTable,
			CommandArg arg) {
		super(formId, arg);
		this.editorName = editorName;
		this.editors = editors;
		this.queryTable = queryTable;
	}

	public String getEditorName() {
		return this.editorName;
	}

	public Map<String, Object> getEditors() {
		return this.editors;
	}

	/**
	 * 获取查询器
	 */
	public QueryTable getQueryTable() {
		// Returns the same instance that was passed in, so a listener's changes to it are seen by
		// whoever raised the event.
		return this.queryTable;
	}
}
