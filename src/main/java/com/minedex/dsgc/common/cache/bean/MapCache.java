/*
 * Builds key-to-value lookups from a ResultSet. For every search key column, the cache maps that
 * column's values on each row to the value of one data column. loadData fills cacheMap and must
 * run before getConfigColumnValue, the only lookup this type answers; every other query method
 * throws.
 */
package com.minedex.dsgc.common.cache.bean;

import com.minedex.dsgc.common.cache.utils.CCCBean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * @FileName MapCache.java
 *
 *
 */
public class MapCache extends ConfigBean implements Serializable{

    /**
     * Outer key is a search key column name; the inner map goes from that column's value on a row
     * to the data column's value on the same row.
     */
    private Map<String, Map<String, String>> cacheMap = new HashMap<String, Map<String, String>>();

    /**
     * @param configCode
     */
    public MapCache(String configCode) throws Exception {
        super(configCode);
    }

    @Override
    public boolean loadData(CCCBean cb, ResultSet rs) throws Exception {
        // Search key names from the bean are used directly as ResultSet column names below.
        List<String> keys = cb.getSearchKeys();
        if (keys == null || keys.size() == 0) {
            throw new Exception("配置项没有指定检索KEY，无法加载配置项！");
        }
        // One empty inner map is created per key, so reloading replaces what an earlier load
        // stored for that key.
        for (String key : keys) {
            cacheMap.put(key, new HashMap<String, String>());
        }

        rs.getMetaData();
        while (rs.next()) {
            // The data column is checked inside the loop, so with an empty ResultSet a missing
            // data column is never reported and loadData returns true with empty maps.
            String setValueCol = cb.getSetValueColumnName();

            if (setValueCol == null) {
                throw new Exception("未指定数据字段！");
            }
            // A SQL NULL here is stored as a null value, which getConfigColumnValue cannot tell
            // apart from a missing key.
            String setItemValue = rs.getString(setValueCol);
            for (String k : keys) {
                String keyValue = rs.getString(k);
                // Every key column must be non-empty on every row. A failing row throws partway
                // through the load, and earlier rows stay in the maps.
                if (keyValue == null || keyValue.length() == 0) {
                    throw new Exception(k + "检索主键列值不能为空！");
                }
                // Repeated key values overwrite, so the last row wins: rows (K=a, V=1) and then
                // (K=a, V=2) leave getConfigColumnValue("K", "a") returning "2".
                cacheMap.get(k).put(keyValue, setItemValue);
            }
        }
        return true;
    }

    @Override
    public String getConfigValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public String getConfigIsExist(String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public Element getConfigRowEleValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public String getConfigRowValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public List<Map<String, String>> getConfigRowListValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public List<String> getConfigColumnListValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is simple_map!");
    }

    @Override
    public String getConfigColumnValue(String searchKey, String searchKeyValue) throws Exception {
        // Returns null for an unknown key column, an unknown key value, or a stored null.
        Map<String, String> smap = cacheMap.get(searchKey);
        if (smap != null) {
            return smap.get(searchKeyValue);
        }
        return null;
    }

}
