/*
 * Represents an enum data type: it reports TypeEnum and turns its extended entity into label/value
 * option maps. getEnumEntity resolves extends_refid through GOTManager only when enumSource is
 * Enum, while getDataProvider relies on getExtendsEntity.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 枚举类型, 扩展属性为Enum或者EnumItem
 *
 */
public class GOT_DataTypeEnum extends GOT_DataType{
	
	/**
	 * 枚举来源, 取值于GOT_Property_EnumSource
	 */
	protected GOT_Property_EnumSource enumSource;
	/**
	 * 正则表达式
	 */
	protected String regular;
	
	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeEnum;
	}

	/**
	 * Any source other than Enum gives null.
	 */
	public GOT_Enum getEnumEntity(){
		if (this.enumSource == GOT_Property_EnumSource.Enum){
			return ObjectContainer.getInstance(GOTManager.class).getEnum(this.extends_refid);
		}
		return null;
	}
	
	/**
	 * 获取数据字典信息
	 * @return
	 */
	public List<Map<String, String>> getDataProvider(){
		// Returns an empty list when the extended entity is null or not a GOT_Enum. Otherwise each
		// item's value is written as a decimal string, so 3 becomes "3", in the order of
		// getEnumItems.
		List<Map<String, String>> dataProvider = new ArrayList<>();
		GOT_Entity extendsEntity = getExtendsEntity();
		if (!(extendsEntity instanceof GOT_Enum)){
			return dataProvider;
		}
		GOT_Enum enumEntity = (GOT_Enum) extendsEntity;
		List<GOT_Enum.GOT_EnumItem> enumItems = enumEntity.getEnumItems();
		for (GOT_Enum.GOT_EnumItem enumItem : enumItems){
			Map<String, String> item = new HashMap<>();
			item.put("label", enumItem.getLabel());
			item.put("value", Integer.toString(enumItem.getValue()));
			dataProvider.add(item);
		}
		return dataProvider;
	}
}
