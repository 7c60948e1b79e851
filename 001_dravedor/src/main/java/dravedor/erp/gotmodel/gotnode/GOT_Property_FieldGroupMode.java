package dravedor.erp.gotmodel.gotnode;

/**
 * Each constant pairs data-source presence with the FieldGroup or Component kind.
 */
public enum GOT_Property_FieldGroupMode {
	
	// 数据源分组的 FieldGroup
	DataSource_FieldGroup,
	// 数据源分组的 Component
	DataSource_Component,
	// 非数据源分组的 FieldGroup
	NoDataSource_FieldGroup,
	// 非数据源分组的 Component
	NoDataSource_Component,

}
