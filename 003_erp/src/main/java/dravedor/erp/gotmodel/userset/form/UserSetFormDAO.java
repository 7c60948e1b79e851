package dravedor.erp.gotmodel.userset.form;

import java.util.List;

/**
 * 用户的Form设置(界面设计、查询、导出)的存取。
 * type为"Design"、"Query"、"Export"；dsId为数据源id，界面设计为""
 */
public interface UserSetFormDAO {

	/**
	 * 取缺省设置的名称
	 */
	public String getDefaultUserSet(String type, String formId, String dsId, String menuItemId, String userId);

	/**
	 * 取缺省设置的内容
	 */
	public String loadUserSetDefault(String type, String formId, String dsId, String menuItemId, String userId);

	/**
	 * 取用户保存的各设置的名称，每个名称为"前缀 设置名称"(以空格分隔)
	 */
	public List<String> getUserSet(String type, String formId, String dsId, String menuItemId, String userId);

	/**
	 * 取名为name的设置的内容
	 */
	public String loadUserSet(String type, String formId, String dsId, String menuItemId, String userId, String name);
}
