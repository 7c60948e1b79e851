/*
 * Enum data type that draws its options from a GOT_Enum entity. getEnumEntity fetches that entity
 * by extends_refid only when enumSource is Enum. getDataProvider turns the parent enum's items
 * into label/value rows, and getDisplayStyle falls back to the enum entity's style.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GOT_DataTypeEnum extends GOT_DataType {

    protected GOT_Property_EnumSource enumSource;
    protected String displayStyle;
    protected String regular;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeEnum;
    }

    public GOT_Enum getEnumEntity() {
        if (this.enumSource == GOT_Property_EnumSource.Enum) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            return gotManager.getEnum(this.extends_refid);
        }
        return null;
    }

    /**
     * Each item becomes a map with keys label and value, the int value written as a decimal
     * string: an item valued 3 gives value "3". When the parent is not a GOT_Enum the list stays
     * empty.
     */
    public List<Map<String, String>> getDataProvider() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        GOT_Entity extendEntity = this.getExtendsEntity();
        if (extendEntity instanceof GOT_Enum) {
            GOT_Enum enumEntity = (GOT_Enum)extendEntity;
            List<GOT_Enum.GOT_EnumItem> enumItems = enumEntity.getEnumItems();
            for (GOT_Enum.GOT_EnumItem enumItem : enumItems) {
                Map<String, String> rowData = new HashMap<String, String>();
                rowData.put("label", enumItem.getLabel());
                rowData.put("value", Integer.toString(enumItem.getValue()));
                list.add(rowData);
            }
        }
        return list;
    }

    public String getDisplayStyle() {
        if (this.displayStyle != null) {
            return this.displayStyle;
        } else {
            // Falls back to the enum entity rather than a parent data type, so with any enumSource
            // other than Enum the result is an empty string.
            GOT_Enum enumEntity = this.getEnumEntity();
            if (enumEntity != null) {
                return enumEntity.getDisplayStyle();
            }
        }
        return "";
    }
}
