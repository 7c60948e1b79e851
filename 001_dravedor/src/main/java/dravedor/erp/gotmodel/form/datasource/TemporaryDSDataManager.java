/*
 * Static shortcuts that fetch the TemporaryDataManager instance from ObjectContainer on each call.
 * They forward query, clear, delete and append requests for a root data source's temporary data to
 * it.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;

/**
 * 临时数据源数据操作，委托给 TemporaryDataManager 实现
 */

@Deprecated
class TemporaryDSDataManager {
    public static FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        return ObjectContainer.getInstance(TemporaryDataManager.class)
                .executeQuery(formDataSource, queryTable, dataPaging, startIndex, pageSize, fromFirst);
    }

    static void cleanData(GOT_Form.FormDataSourceRoot formDataSource) {
        // The predicate accepts every row, so all temporary rows of the source are cleared.
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, dataMap -> true);
    }

    static void deleteData(GOT_Form.FormDataSourceRoot formDataSource, long recId) {
        // Removes only the rows whose value under the key made by StringHelper.lowerFirst from
        // "RecId" equals recId; that value is cast to Long before the comparison.
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, dataMap ->
                ((Long) dataMap.get(StringHelper.lowerFirst("RecId"))).longValue() == recId);
    }

    static void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        ObjectContainer.getInstance(TemporaryDataManager.class).appendData(formDataSource, dataList);
    }
}
