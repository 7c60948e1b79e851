/*
 * Builds a refresh argument that loads an enum's items into a radio-button plugin.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.radio.RadioSetDataArg;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;

/**
 * 表单工具类
 */
public abstract class DravedorFormUtils {

	/**
	 * 由枚举构造单选按钮插件的设置数据参数：每个枚举项一个选项，id为枚举值的文本，标签为枚举项标签；
	 * allItem为true时在最前面加一个"全部"选项(id为空串)
	 *
	 * @param enumEntity 枚举实体
	 * @param allItem 是否包含"全部"选项
	 */
	public static RadioRefreshArg buildRadioRefreshArg(GOT_Enum enumEntity, boolean allItem) {
		RadioSetDataArg setDataArg = new RadioSetDataArg().setLabel(enumEntity.getLabel());
		// The empty id cannot clash with an enum item, because those ids are Integer.toString
		// texts and are never empty.
		if (allItem)
			setDataArg.addItem("", "全部");
		for (GOT_Enum.GOT_EnumItem enumItem : enumEntity.getEnumItems())
			setDataArg.addItem(Integer.toString(enumItem.getValue()), enumItem.getLabel());

		RadioRefreshArg radioRefreshArg = new RadioRefreshArg();
		// opr selects the set-data operation, and arg carries the label and items built above.
		radioRefreshArg.opr = RadioRefreshArg.SET_DATA;
		radioRefreshArg.arg = setDataArg;
		return radioRefreshArg;
	}

}
