/*
 * Carries the result of querying one data source group back to the caller: the rows, paging
 * position and counts, per-group dynamic columns, a command result and an auto-save switch.
 * setResult stores the rows and derives recordCounts and maxCounts from them.
 * fillResultByExecuteQuery runs the HQL itself, optionally with a separate count query for paging,
 * and fills the same fields. maxCounts starts at -1 and stays there until one of these paths sets
 * it.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryType;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.common.Logger;

public class FormDataSourceGroupResult implements Serializable {
    private static Logger logger = Logger.getLogger(FormDataSourceGroupResult.class);
    private static final long serialVersionUID = 1L;
    /**
     * 分组别名
     */
    public String groupAlias;
    /**
     * 数据源别名列表
     */
    public ArrayList<String> aliasList;

    /**
     * 分组动态列
     */
    public Map<String, Map<String, List<Map<String, String>>>> dynamicColumns = new HashMap<>();
    /**
     * 查询结果
     */
    public Object dataResult;

    /**
     * 记录开始索引
     */
    public int startIndex;
    /**
     * 返回记录数
     */
    public int recordCounts;
    /**
     * 最大记录数
     */
    public int maxCounts = -1;
    /**
     * 超出允许的最大记录数
     */
    public boolean exceedMax;
    /**
     * 命令结果
     */
    public CommandResult commandResult = new CommandResult();
    /**
     * 自动保存记录的开关
     */
    public boolean autoSaveRecord = true;

    /**
     * Storing the result object inside itself is refused with a WARN-level ERPException before
     * anything changes; otherwise the counts are recomputed from the new value.
     */
    public void setResult(Object result) {
        if (this == result) {
            throw new ERPException(ERPExceptionType.WARN, "\u68c0\u6d4b\u5230\u6b7b\u5faa\u73af");
        }
        this.dataResult = result;
        updateCounts();
    }

    /**
     * Only a List result changes the counts. recordCounts and maxCounts both become its size, so a
     * 12-row list gives 12 and 12, while a null or non-list value leaves them as they were.
     */
    private void updateCounts() {
        if (this.groupAlias == null) {
            if (this.dataResult == null || !(this.dataResult instanceof List)) {
                return;
            }
            List list = (List) this.dataResult;
            if (list != null) {
                this.recordCounts = list.size();
                this.maxCounts = this.recordCounts;
            }
        } else {
            // With a group alias set, aliasList is replaced on every call by a fresh one-element
            // list holding just that alias, even when the result is not a list.
            this.aliasList = new ArrayList<>();
            this.aliasList.add( groupAlias);
            if (this.dataResult instanceof List) {
                List list = (List) this.dataResult;
                this.recordCounts = list.size();
                this.maxCounts = this.recordCounts;
            }
        }
    }

    /**
     * 根据 QueryHqlObject 填充查询结果
     */
    @Deprecated
    public void fillResultByExecuteQuery(QueryHqlObject queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst, boolean isDistinct) {
        if (dataPaging) {
            String hql = queryObject.hql;
            // The count query reuses the text from the first word "from", matched case-insensitively;
            // "select a from T where x=1" becomes "SELECT COUNT(*) from T where x=1".
            Matcher fromMatcher = Pattern.compile("(?i)\\bfrom\\b").matcher(hql);
            String totalHql = hql.substring(fromMatcher.find() ? fromMatcher.start() : -1, hql.length());
            totalHql = "SELECT COUNT(*) " + totalHql;
            int counts = 0;
            try {
                // Everything from the last " order by " (in any case, with the surrounding spaces
                // required) is cut off, since ordering has no effect on a count.
                if (totalHql.toLowerCase().indexOf(" order by ") != -1) {
                    totalHql = totalHql.substring(0, totalHql.toLowerCase().lastIndexOf(" order by "));
                }
                // The count query may return several rows, and their Long values are summed, so
                // rows of 40 and 15 give 55. Any failure is only logged at debug level and leaves
                // counts at whatever was summed so far, normally 0.
                List recordCounts = DAOHelper.getPropertiesList(totalHql, queryObject.params);
                for (Long recordCount : (List<Long>) recordCounts) {
                    counts += recordCount;
                }
            } catch (Exception e) {
                logger.debug("\u83b7\u53d6\u6570\u636e\u603b\u884c\u6570\u9519\u8bef\uff1a" + totalHql, e);
            }
            // When paging, maxCounts holds the total from the count query rather than the size of
            // the page.
            this.maxCounts = counts;
            // 特殊起始索引：定位到最后一页
            if (startIndex == -999999) {
                // For 95 rows and a page size of 20 the start becomes 75; with fewer rows than one
                // page it is clamped to 0.
                startIndex = counts - pageSize;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                fromFirst = true;
            }
        }
        // Without paging, a one-row probe is read starting at the configured maximum list size.
        // Getting a row back means the query has more rows than that limit, so a WARN ERPException
        // is thrown instead of loading them. Otherwise the page size is raised to the limit
        // itself.
        if (dataPaging == false) {
            List tmp = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, DAOHelper.getMaxListSize(), 1);
            if (tmp != null && tmp.size() == 1) {
                throw new ERPException(ERPExceptionType.WARN, String.format("\u67e5\u8be2\u6570\u636e\u91cf\u8d85\u8fc7\u7ba1\u7406\u5458\u8bbe\u7f6e\u7684\u6570\u636e\u4e0a\u9650%s\u6761\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb", DAOHelper.getMaxListSize()));
            }
            pageSize = DAOHelper.getMaxListSize();
        }
        List dataList;
        // Property queries come back as alias maps, and any '$' in a key is rewritten to '.', so
        // "customer$name" becomes "customer.name". The keys are copied to an array first because
        // the map is changed while they are walked.
        if (queryObject.queryType == QueryType.Properties) {
            dataList = DAOHelper.getPropertiesListAliasMap(queryObject.hql, queryObject.params, startIndex, pageSize);
            for (Object object : dataList) {
                if (object instanceof Map) {
                    Map dataMap = (Map) object;
                    String[] keys = (String[]) dataMap.keySet().toArray(new String[dataMap.size()]);
                    for (String key : keys) {
                        if (key.contains("$")) {
                            dataMap.put(key.replace("$", "."), dataMap.remove(key));
                        }
                    }
                }
            }
        } else {
            // Other query types read entity rows through the DAO of the current data area, with
            // the same start and page size.
            dataList = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, startIndex, pageSize);
        }
        this.dataResult = dataList;
        this.recordCounts = dataList.size();
        // Unpaged results have no separate total, so maxCounts is set to the number of rows read.
        if (dataPaging == false) {
            this.maxCounts = this.recordCounts;
        }
    }
}
