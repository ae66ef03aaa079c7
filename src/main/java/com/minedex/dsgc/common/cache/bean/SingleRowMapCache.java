/*
 * Caches whole rows from a ResultSet, indexed by every search key column, where each key value
 * must be unique within its column. Each row is kept as a map of column name to string value. The
 * map also holds two extra entries: a prebuilt XML string and a DOM element created from the
 * inherited doc. The query methods find a row through getConfigValueInObject and return one
 * column, a "1"/"0" membership flag, the row as XML text, a deep-copied element, or copies as a
 * list or set. loadData must run first, and the two-argument getConfigColumnSetValue and
 * getConfigColumnValue always throw.
 */
package com.minedex.dsgc.common.cache.bean;

import com.minedex.dsgc.common.cache.utils.CCCBean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * @FileName SingleRowMapCache.java
 *
 *
 */
public class SingleRowMapCache extends ConfigBean implements Serializable {

    /**
     * Reserved row-map keys; they are written after the column values, so a column with the same
     * name is overwritten.
     */
    private static final String CC_ROW_STR = "CC_ROW_STR";
    private static final String CC_ROW_ELE = "CC_ROW_ELE";
    /**
     * Key column name, then key value, then the row map; the same row map object is stored under
     * every key column of its row.
     */
    private Map<String, Map<String, Map<String, Object>>> cacheMap = new HashMap<String, Map<String, Map<String, Object>>>();

    /**
     * @param configCode
     */
    public SingleRowMapCache(String configCode) throws Exception {
        super(configCode);
    }

    // escapes a value for use inside a single-quoted XML attribute
    static String escapeXmlAttr(String value) {
        // "&" must be replaced first: otherwise the "&" in "&lt;" produced for "<" would be
        // escaped again into "&amp;lt;". The value must not be null, which loadData ensures by
        // turning nulls into "".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    @Override
    public boolean loadData(CCCBean cb, ResultSet rs) throws Exception {
        List<String> keys = cb.getSearchKeys();
        if (keys == null || keys.size() == 0) {
            throw new Exception("配置项没有指定检索KEY，无法加载配置项！");
        }
        // A reload starts each listed key with an empty index.
        for (String key : keys) {
            cacheMap.put(key, new HashMap<String, Map<String, Object>>());
        }

        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();

        while (rs.next()) {
            Map<String, Object> rowMap = new HashMap<String, Object>();
            Element rootEle = this.doc.createElement("row");
            String rowStr = "<row";
            for (int i = 1; i <= columnCount; i++) {
                String columnName = meta.getColumnName(i);
                // SQL NULL becomes "", so every stored column value is a non-null String.
                String columnValue = (rs.getObject(columnName) == null) ? "" : rs.getObject(columnName).toString();
                rowMap.put(columnName, columnValue);
                // Attributes are single-quoted, so quotes and markup in values are escaped.
                // Columns ID=1 and NAME=a&b give "<row ID='1' NAME='a&amp;b'/>". Column names are
                // not escaped.
                rowStr += (" " + columnName + "='" + escapeXmlAttr(columnValue) + "'");
                // The element keeps the raw value; the DOM applies XML escaping itself when it is
                // serialized.
                rootEle.setAttribute(columnName, columnValue);
                // Only columns whose result set name equals a search key are indexed; the other
                // columns are just copied into the row.
                Map<String, Map<String, Object>> subMap = cacheMap.get(columnName);
                if (subMap == null) {
                    continue;
                }

                // Because of the conversion above, a SQL NULL key is caught here as the empty
                // string.
                if (columnValue == null || columnValue.length() == 0) {
                    throw new Exception(columnName + "检索主键列值不能为空！");
                }

                // A duplicate key value throws, and rows indexed earlier in the load remain.
                if (subMap.containsKey(columnValue)) {
                    throw new Exception(columnName + "检索主键列出现重复值！");
                }

                // The row map is indexed before all its columns are filled in. The index holds a
                // reference, so later columns and the reserved entries still show up through it.
                subMap.put(columnValue, rowMap);
            }
            rowMap.put(CC_ROW_STR, rowStr + ("/>"));
            rowMap.put(CC_ROW_ELE, rootEle);
        }

        return true;
    }

    @Override
    public String getConfigValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        Object value = getConfigValueInObject(searchKey, searchKeyValue, configColumn);
        return ((value == null) ? null : value.toString());
    }

    /**
     * Returns null when the key column, the key value or the requested column is unknown.
     */
    private Object getConfigValueInObject(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        Map<String, Map<String, Object>> smap = cacheMap.get(searchKey);
        if (smap != null) {
            Map<String, Object> rowMap = smap.get(searchKeyValue);
            if (rowMap != null) {
                return rowMap.get(configColumn);
            }
        }
        return null;
    }

    @Override
    public String getConfigIsExist(String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception {
        String ruselt = getConfigValue(searchKey, searchKeyValue, configColumn);
        valueList += ",";
        String isExist = "0";
        // valueList is treated as comma separated: with "A,B" it becomes "A,B," and "B" matches
        // via ",B,". Matching is by whole entry, so "AB" does not match a stored "B". Returns "1" or
        // "0" as text.
        if (ruselt != null && ("," + valueList).contains("," + ruselt + ",")) {
            isExist = "1";
        }
        return isExist;
    }

    @Override
    public Element getConfigRowEleValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        // An empty or null nodeName falls back to "configCache".
        String rootNodeName = (nodeName != null && nodeName.length() > 0) ? nodeName : "configCache";
        // The wrapper is created from the shared doc but never attached to it. When no row
        // matches, it is returned empty.
        Element root = this.doc.createElement(rootNodeName);
        Object res = getConfigValueInObject(searchKey, searchKeyValue, CC_ROW_ELE);
        if (res != null) {
            // A deep copy of the cached element is appended, so each call gets its own row node
            // and earlier results are left intact.
            root.appendChild(((Element)res).cloneNode(true));
        }
        return root;
    }

    @Override
    public String getConfigRowValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        String rootNodeName = (nodeName != null && nodeName.length() > 0) ? nodeName : "configCache";
        // The node name is not escaped. When no row matches, the result is just
        // "<configCache></configCache>".
        String res = "<" + rootNodeName + ">";
        Object vl = getConfigValueInObject(searchKey, searchKeyValue, CC_ROW_STR);
        if (vl != null) {
            res += vl.toString();
        }
        return (res + "</" + rootNodeName + ">");
    }


    @Override
    public List<Map<String, String>> getConfigRowListValue(String searchKey, String searchKeyValue) throws Exception {
        List<Map<String, String>> retData = new ArrayList<Map<String, String>>();
        Map<String, Map<String, Object>> samp = cacheMap.get(searchKey);
        if (samp != null) {
            Map<String, Object> rowMap = samp.get(searchKeyValue);
            if (rowMap != null) {
                Map<String, String> newRowMap = new HashMap<String, String>();

                // Every entry except the two reserved ones is copied into a fresh map; the cast
                // holds because loadData stores only Strings under column names.
                Iterator<Map.Entry<String, Object>> eiters = rowMap.entrySet().iterator();
                while (eiters.hasNext()) {
                    Map.Entry<String, Object> e = eiters.next();
                    if (!CC_ROW_STR.equals(e.getKey()) && !CC_ROW_ELE.equals(e.getKey())) {
                        newRowMap.put(e.getKey(), (String)e.getValue());
                    }

                }
                // Key values are unique, so the list holds one map when the row exists and is
                // empty otherwise.
                retData.add(newRowMap);
            }
        }
        return retData;
    }

    @Override
    public List<String> getConfigColumnListValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {

        // The list is new, so it holds either the single column value or nothing.
        List<String> retData = new ArrayList<String>();
        String s = getConfigValue(searchKey, searchKeyValue, configColumn);
        if (s != null && !retData.contains(s)) {
            retData.add(s);
        }
        return retData;
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {

        // As with the list version, the set holds at most the single column value.
        Set<String> retData = new HashSet<String>();
        String s = getConfigValue(searchKey, searchKeyValue, configColumn);
        if (s != null && !retData.contains(s)) {
            retData.add(s);
        }
        return retData;
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_row_map!");
    }

    @Override
    public String getConfigColumnValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is single_row_map!");
    }
}
