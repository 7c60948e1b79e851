/*
 * Pairs an entity field name with an ascending or descending direction, and builds a table's
 * default sort list from its model. calcListOrderBy resolves the class to an entity name through
 * LayeredGOTEntityManager, finds the matching GOT_Table through GOTManager, and turns each item of
 * that table's default-order index into a FieldOrderBy, keeping the index's item order.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex.TableIndexItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;

import java.util.ArrayList;
import java.util.List;

/**
 * 对表的某一个字段进行排序配置
 */
public class FieldOrderBy {
    /**
     * 字段名称，请注意不是保存到数据库中的属性名称（需加DatabaseHelper.getFieldName转换才对），而是实体中的属性名称
     */
    public String fieldName;
    /**
     * fieldName 字段上的排序方式，可以升序，也可以降序
     */
    public QueryOrderByType orderBy;

    /**
     * 构造FieldOrderBy对象
     * @param fieldName 字段名称
     * @param orderBy 排序方式，可以升序，也可以降序
     */
    public FieldOrderBy(String fieldName,QueryOrderByType orderBy){
        this.fieldName = fieldName;
        this.orderBy = orderBy;
    }

    /**
     * 构造FieldOrderBy对象，按升序排序
     * @param fieldName 字段名称
     */
    public FieldOrderBy(String fieldName){
        this.fieldName = fieldName;
        // The single-argument form defaults to ascending.
        this.orderBy = QueryOrderByType.ASC;
    }

    /**
     * 获取缺省的排序条件
     * @param cls 对应表的Class对象
     */
    public static List<FieldOrderBy> calcListOrderBy(Class cls){
        // A null class, a class with no table model, or a table with no default order each yield
        // null rather than an empty list.
        if(null==cls){
            return null;
        }
        LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        String tableEntityName = entityManager.getEntityName(cls);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table gotTable = gotManager.getEntityByName(GOT_Table.class,tableEntityName);
        if(null==gotTable){
            return null;
        }
        TableIndex defaultOrderBy = gotTable.getDefaultOrderBy();
        if(null==defaultOrderBy){
            return null;
        }
        List<FieldOrderBy> orderByList = new ArrayList<FieldOrderBy>();
        List<TableIndexItem> indexItems = defaultOrderBy.getIndexItems();
        for(TableIndexItem tableIndexItem:indexItems){
            TableField refTableField = tableIndexItem.getRefTableField();
            // The item's sort order is mapped by enum constant name, so each of its names must
            // also exist in QueryOrderByType, or valueOf throws IllegalArgumentException.
            FieldOrderBy orderBy = new FieldOrderBy(refTableField.getName(), QueryOrderByType.valueOf(tableIndexItem.getSortOrder().name()));
            orderByList.add(orderBy);
        }
        return orderByList;
    }
}
