package dravedor.erp.gotmodel.services;

/**
 * 用户设置服务
 */
public interface UserSettingService
{
	/**
	 * 取用户保存的数据集(数据集画面的XML)
	 * 
	 * @param userId
	 *            用户
	 * @param dataSetName
	 *            数据集名称
	 */
	public String loadUserDataSet2(String userId, String dataSetName);
}
