package dravedor.erp.gotmodel.table;

/**
 * 数据库相关辅助工具类
 */
public class DatabaseHelper {
    /**
     * 根据实体完整类名，获取数据库中的类表名称
     * @param tableEntityName 实体完整类名，格式如LayerDesp.dravedor.erp.gotmodel.table.GUser，或GUser
     * @return 数据库表名称*/
    public static String getTableName(String tableEntityName){
        // Everything before the last dot becomes an underscore prefix joined with $, e.g.
        // a.b.GUser gives a_b$GUser. A name without a dot is returned unchanged.
        if(tableEntityName.contains(".")){
            String solutionName = tableEntityName.substring(0,tableEntityName.lastIndexOf("."));
            String simpleEntityName = tableEntityName.substring(tableEntityName.lastIndexOf(".")+1);
            String dbTableName = solutionName.replace(".","_")+"$"+simpleEntityName;
            return dbTableName;
        }
        else{
            return tableEntityName;
        }
    }

    /**
     * 根据实体类对应的Class对象，获取数据库中的类表名称
     * @param cls 实体类的Class对象，如GUser.class
     * @return 数据库表名称*/
    public static String getTableNameByClass(Class<?> cls){
        String tableName =null;
        String clsName  = cls.getName();
        // Classes under dravedor.erp map to their bare simple name. Any other class keeps its
        // package as a dotted prefix, which getTableName turns into the a_b$ form.
        if(clsName.startsWith("dravedor.erp")){
            tableName = cls.getSimpleName();
        }
        else {
            String solution = clsName.substring(0,clsName.lastIndexOf("."));
            tableName = solution+"."+cls.getSimpleName();
        }
        return tableName;
    }

    /**
     * 根据实体字段名称、获取数据库中的字段名称*/
     public static String getFieldName(String entityFieldName){
        // Example: a.b becomes a_b.
        String fieldName = entityFieldName.replace('.','_');
        return fieldName;
    }
}
