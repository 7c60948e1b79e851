package dravedor.erp.gotmodel.gotnode;

/**
 * Four separate modes; query and data-method editors are distinct from data-source ones.
 */
public enum GOT_Property_EditorMode {

	HasDataSource,	// 有数据源
	NoDataSource,	// 无数据源

	QueryEditor,	// 查询式
	DataMethod,		// 有数据方法绑定

}
