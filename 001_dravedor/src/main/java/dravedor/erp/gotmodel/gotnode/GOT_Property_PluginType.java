/*
 * Kinds of plugin, including workflow comment and attachment plugins.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_PluginType {

	None,
	Tree,
	Radio,
	Query,
	Html,
	BPMComment,		// 工作流备注
	BPMAttachment,	// 工作流附件
	Other,

}
