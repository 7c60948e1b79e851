package dravedor.erp.gotmodel.gotnode;

/**枚举参照类型*/
public enum GOT_Property_EnumSource {
	/**无参照*/
	None,
	/**参照枚举*/
	Enum,
	/**参照数据类型*/
	DataType,
	/**参照数据源表*/
	DataSource,
	/**
	 * Empty has no description of its own and is a separate value from None.
	 */
	Empty
}
