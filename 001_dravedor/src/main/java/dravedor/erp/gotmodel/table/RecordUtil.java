/*
 * Converts query result rows into client-ready values, one output element per row in input order.
 * Each row is checked in turn: a Map, then a record, then named columns, then an Object[] of
 * records, with anything else kept as it is.
 */
package dravedor.erp.gotmodel.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询结果（记录）转换为客户端使用的Map
 */
public class RecordUtil {

    /**
     * 将查询结果的各行转换为Map（key为首字母小写的字段名，见DravedorRecord.castToMap）：
     * 记录转为Map；有names（聚合、透视查询）时一行的各值依次以names为key组成一个Map，"a.b"形式的名称放在子Map a的b下；
     * 否则一行中的多个记录（每个alias一个，见aliasList）转为Map数组，非记录的值原样保留。已是Map的行原样保留。
     * @param rows 查询结果
     * @param aliasList 查询结果中各列对应的数据源alias
     * @param names 聚合、透视查询中各列的名称，见QueryHqlObject.names
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List convertRecordListToMapList(List<DravedorRecord> rows, ArrayList<String> aliasList, List<String> names) {
        List<Object> result = new ArrayList<Object>();
        // Although the parameter is typed as records, rows may be Maps, Object[] or scalars, hence
        // the raw cast.
        for (Object row : (List<Object>) (List) rows) {
            if (row instanceof Map) {
                result.add(row);
            } else if (row instanceof DravedorRecord) {
                result.add(((DravedorRecord) row).castToMap());
            } else if (names != null) {
                // A scalar row is wrapped so that a single-column aggregate still maps to
                // names.get(0).
                Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
                Map<String, Object> map = new HashMap<String, Object>();
                // When names and values differ in length, the extras on the longer side are
                // dropped.
                for (int i = 0; i < names.size() && i < values.length; i++) {
                    String name = names.get(i);
                    if (name.indexOf(".") != -1) {
                        // Only the first two segments are used. For example, "amount.currency"
                        // stores the value under key "currency" of the sub-map "amount", which is
                        // shared by all names with the same prefix.
                        String[] ss = name.split("[.]");
                        Map<String, Object> componentMap = (Map<String, Object>) map.get(ss[0]);
                        if (componentMap == null) {
                            componentMap = new HashMap<String, Object>();
                            map.put(ss[0], componentMap);
                        }
                        componentMap.put(ss[1], values[i]);
                    } else {
                        map.put(name, values[i]);
                    }
                }
                result.add(map);
            } else if (row instanceof Object[]) {
                Object[] items = (Object[]) row;
                Object[] maps = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    // Records in the row become maps at the same positions; other items stay as
                    // they are.
                    maps[i] = items[i] instanceof DravedorRecord ? ((DravedorRecord) items[i]).castToMap() : items[i];
                }
                result.add(maps);
            } else {
                result.add(row);
            }
        }
        return result;
    }
}
