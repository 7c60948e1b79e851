/*
 * Loads a user's saved data set, stored as an Analysis setting of the data-set form under the data
 * set's name, through UserSetFormDAO.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

// 服务实现
public class UserSettingServiceImpl implements UserSettingService
{
	/** 数据集画面 */
	private static final String DATA_SET_FORM_ID = "40000039";

	/** 数据集保存为数据集画面的Analysis设置，以数据集名称为设置名称 */
	private static final String DATA_SET_TYPE = "Analysis";

	/**
	 * Only userId and dataSetName vary between calls; the form id and setting type are fixed
	 * constants.
	 */
	@Override
	public String loadUserDataSet2(String userId, String dataSetName)
	{
		// 数据集不属于某个数据源或菜单
		return ObjectContainer.getInstance(UserSetFormDAO.class).loadUserSet(DATA_SET_TYPE, DATA_SET_FORM_ID, "", null,
				userId, dataSetName);
	}
}
