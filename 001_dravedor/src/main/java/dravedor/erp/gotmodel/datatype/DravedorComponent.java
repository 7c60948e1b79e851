package dravedor.erp.gotmodel.datatype;

/**
 * 组合数据类型(Component)的基类。
 * 层中生成的DataType_&lt;名称&gt;类继承本类，每个数组项(DataTypeArrayItem)是一个String属性，
 * 以get&lt;数组项名&gt;/set&lt;数组项名&gt;读写；在Hibernate映射中为component，各项对应列"字段名_数组项名"。
 *
 * @see DataTypeHelper#castComponent(String, java.util.Map)
 * @see DataTypeHelper#getComponentItemValue(DravedorComponent, String)
 */
public class DravedorComponent {

}
