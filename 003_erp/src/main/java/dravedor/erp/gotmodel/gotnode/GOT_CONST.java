package dravedor.erp.gotmodel.gotnode;

/**
 * 节点属性和配置信息静态常量
 *
 */
public class GOT_CONST {

	/**
	 * int类型空值
	 */
	static final public int EMPTY_INT = -1;
	
	/**
	 * 记录ID
	 */
	static final public String RecId = "RecId";
	/**
	 * 记录版本
	 */
	static final public String RecVersion = "RecVersion";
	/**
	 * 创建日期
	 */
	static final public String CreatedDate = "CreatedDate";
	/**
	 * 创建时间
	 */
	static final public String CreatedTime = "CreatedTime";
	/**
	 * 创建人
	 */
	static final public String CreatedBy = "CreatedBy";
	/**
	 * 创建Session
	 */
	static final public String CreatedSession = "CreatedSession";
	/**
	 * 修改日期
	 */
	static final public String ModifiedDate = "ModifiedDate";
	/**
	 * 修改时间
	 */
	static final public String ModifiedTime = "ModifiedTime";
	/**
	 * 修改人
	 */
	static final public String ModifiedBy = "ModifiedBy";
	/**
	 * 修改session
	 */
	static final public String ModifiedSession = "ModifiedSession";
	/**
	 * 记录次序
	 */
	static final public String RecIdx = "RecIdx";
	/**
	 * 自动查询
	 */
	static final public String AutoLookup = "AutoLookup";
	/**
	 * 支持报表筛选字段
	 */
	static final public String AutoReport = "AutoReport";
	/**
	 * 记录CM
	 */
	static final public String RecordCM = "RecordCM";
}
