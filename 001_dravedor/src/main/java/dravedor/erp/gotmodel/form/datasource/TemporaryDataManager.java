/*
 * Contract for storing and querying the temporary rows of a root form data source, each row a map
 * from field name to value; rows can be selected either by a predicate or by a QueryTable.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public interface TemporaryDataManager {
    /**
     * Runs a paged or unpaged query over the temporary rows and returns it as a group result.
     */
    FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);

    /**
     * Removes the rows the predicate accepts; TemporaryDSDataManager passes an always-true
     * predicate to clear all rows, or a recId match to delete one.
     */
    void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> predicate);

    /**
     * 清除临时表数据
     */
    void cleanData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

    /**
     * 查询临时表数据
     */
    List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> predicate);

    /**
     * 查询临时表数据
     */
    List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

    /**
     * 将数据插入临时表中
     */
    void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList);
}
