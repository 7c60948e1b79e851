/*
 * A deprecated static facade that forwards building a RadioRefreshArg for an enum to
 * DravedorFormUtils.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;

@Deprecated
public abstract class FormItemUtils {
	
	/**
	 * Passes both arguments unchanged to DravedorFormUtils.buildRadioRefreshArg.
	 */
	public static RadioRefreshArg buildRadioRefreshArg(GOT_Enum enumEntity,boolean allItem)
	{
		//枚举值成员
		return DravedorFormUtils.buildRadioRefreshArg(enumEntity, allItem);
	}
	

	
}
