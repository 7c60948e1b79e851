/*
 * Kind of a FieldGroup or Component: normal or query.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 主要用于FieldGroup、Component
 */
public enum GOT_Property_GroupType {

	Normal,
	Query,

}
