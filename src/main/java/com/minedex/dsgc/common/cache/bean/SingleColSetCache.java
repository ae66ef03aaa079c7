/*
 * Groups the rows of a ResultSet into sets of one data column's values. Rows are grouped by the
 * value of the first search key column. Each group's set is shared by reference under every key
 * column's value, as seen on the row that opened the group. loadData must run before
 * getConfigColumnSetValue(searchKey, searchKeyValue), the only lookup this type answers; the other
 * query methods throw.
 */
package com.minedex.dsgc.common.cache.bean;

import com.minedex.dsgc.common.cache.utils.CCCBean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * @FileName SingleColSetCache.java
 *
 *
 */
public class SingleColSetCache extends ConfigBean implements Serializable{
    /**
     * Key column name, then that column's value, then the set of data values for the group; one
     * Set object can sit under several keys.
     */
    private Map<String, Map<String, Set<String>>> cacheMap = new HashMap<String, Map<String, Set<String>>>();

    /**
     * @param configCode
     */
    public SingleColSetCache(String configCode) throws Exception {
        super(configCode);
    }


    @Override
    public boolean loadData(CCCBean cb, ResultSet rs) throws Exception {
        List<String> keys = cb.getSearchKeys();
        if (keys == null || keys.size() == 0) {
            throw new Exception("配置项没有指定检索KEY，无法加载配置项！");
        }
        // Reloading replaces the maps of each listed key with fresh empty ones.
        for (String key : keys) {
            cacheMap.put(key, new HashMap<String, Set<String>>());
        }

        ResultSetMetaData meta = rs.getMetaData();
        meta.getColumnCount();

        while (rs.next()) {
            //如果检索值相同，则使用初次初始化的集合
            Set<String> data = null;
            // Only the first search key decides which group a row joins.
            String dftKey = keys.get(0);
            String dftKeyValue = rs.getString(dftKey);
            if (dftKeyValue == null || dftKeyValue.length() == 0) {
                throw new Exception(dftKey + "检索主键列值不能为空！");
            }
            data = cacheMap.get(dftKey).get(dftKeyValue);

            // A new set is registered under the other key columns only when the first key value is
            // new. Rows (K1=a, K2=x, V=1) and (K1=a, K2=y, V=2) give the set {1,2} under K1 "a"
            // and under K2 "x", while K2 "y" stays unregistered and returns null.
            if (data == null) {
                data = new HashSet<String>();
                for (String k : keys) {
                    String keyValue = rs.getString(k);
                    // The other key columns are checked only on a group's first row. A later group
                    // that shares one of their values takes that entry over.
                    if (keyValue == null || keyValue.length() == 0) {
                        throw new Exception(k + "检索主键列值不能为空！");
                    }
                    cacheMap.get(k).put(keyValue, data);
                }
            }

            // The data column is read per row after grouping, so with no rows a missing data
            // column passes unnoticed.
            String setValueCol = cb.getSetValueColumnName();

            if (setValueCol == null) {
                throw new Exception("未指定数据字段！");
            }

            // A SQL NULL is stored as a null element, which HashSet accepts.
            String setItemValue = rs.getString(setValueCol);
            if (!data.contains(setItemValue)) {
                data.add(setItemValue);
            }
        }

        return true;
    }

    @Override
    public String getConfigValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

    @Override
    public String getConfigIsExist(String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

    @Override
    public Element getConfigRowEleValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

    @Override
    public String getConfigRowValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }


    @Override
    public List<Map<String, String>> getConfigRowListValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

    @Override
    public List<String> getConfigColumnListValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue,
                                               String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }


    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue) throws Exception {
        // Returns the cached set itself, the same object shared by every key that points to the
        // group, or null when the key column or value is unknown.
        Map<String, Set<String>> smap = cacheMap.get(searchKey);
        if (smap != null) {
            return smap.get(searchKeyValue);
        }
        return null;
    }


    @Override
    public String getConfigColumnValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_col_set!");
    }

}
