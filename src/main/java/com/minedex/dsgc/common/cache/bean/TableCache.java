/*
 * Holds one whole configuration table in memory and answers lookups against it, so a query never
 * has to go back to the database. loadData reads a scrollable ResultSet once and fills three
 * parallel views of the same rows: a column-major string grid, a DOM element per row and a
 * pre-built XML string per row, all indexed by the same row number. Each lookup finds column
 * positions by name in configMetaData, scans the grid for rows whose key column equals the search
 * value, and returns a single value, a flag, maps, distinct values or XML built from the matching
 * rows. Every lookup assumes loadData has already run.
 */
package com.minedex.dsgc.common.cache.bean;

import com.minedex.dsgc.common.cache.utils.CCCBean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class TableCache extends ConfigBean implements Serializable {

    /**
     * Replaces the pre-built row strings; getConfigRowValue reads them by row index from the grid,
     * so the new array needs at least rowCount entries in the same row order.
     */
    public void setConfigRowStrType(String[] configRowStrType) {
        this.configRowStrType = configRowStrType;
    }

    public String[] getConfigRowStrType() {
        return configRowStrType;
    }

    /**
     * Both counts are set by loadData and bound every scan over the grid and the row arrays.
     */
    private int rowCount;
    private int columnCount;

    /**
     * Column names in ResultSet order; position i here is column i of configArrayType.
     */
    private String configMetaData[];

    /**
     * Indexed [column][row], so configArrayType[c] is one whole column, for example
     * configArrayType[0][2] is the first column of the third row.
     */
    private String configArrayType[][];
    private Element configRowEleType[];

    private String configRowStrType[];

    public TableCache(String configCode) throws Exception {
        super(configCode);
    }

    @Override
    public boolean loadData(CCCBean ccb, ResultSet rs) throws Exception {

        // 获取配置表列、及列名
        ResultSetMetaData meta = rs.getMetaData();
        // rs.last() followed by beforeFirst() needs a scrollable ResultSet; with a forward-only
        // one these calls throw, and without beforeFirst the read loop below would see no rows.
        columnCount = meta.getColumnCount(); // 列
        // 获取配置表行数
        rs.last();
        rowCount = rs.getRow(); // 行
        rs.beforeFirst();

        this.configMetaData = new String[columnCount];
        for (int i = 1; i <= columnCount; i++) { // 按照列、进行遍历
            this.configMetaData[i - 1] = meta.getColumnName(i);
        }

        // Sized from the counts taken above, so the loop below fills exactly rowCount slots per
        // column.
        this.configArrayType = new String[columnCount][rowCount];
        this.configRowEleType = new Element[rowCount];
        this.configRowStrType = new String[rowCount];
        // 定义数据集，循环结束后获得数据
        int size = 0;
        while (rs.next()) {
            Element rootEle = doc.createElement("row");
            String rowStr = "<row";
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                // A SQL NULL is stored as "", so a lookup for "" also matches rows whose key
                // column is null.
                String columnValue = rs.getObject(columnName) == null ? "" : rs.getObject(columnName).toString(); // 给列名下的行数据赋值
                this.configArrayType[i][size] = columnValue;

                // Values go into the string with XML escaping, while the Element copy gets the
                // same value through setAttribute.
                rowStr = rowStr + " " + columnName + "='" + SingleRowMapCache.escapeXmlAttr(columnValue) + "'";
                rootEle.setAttribute(columnName, columnValue);
            }
            // For columns ID and NAME with values 1 and "a" this gives "<row ID='1' NAME='a'/>",
            // with each value passed through escapeXmlAttr.
            this.configRowStrType[size] = rowStr + "/>";
            this.configRowEleType[size] = rootEle;

            size++;
        }
        return true;
    }

    //获取sql结果集的条数
    public int getColNum(ResultSet rs) {
        // Counts by advancing the cursor to the end, so the ResultSet is consumed and later reads
        // find no rows; on SQLException it prints the trace and returns the count reached so far.
        int conNum = 0;
        try {
            while (rs.next()) {
                conNum++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return conNum;
    }

    @Override
    public String getConfigValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {
        String ruselt = "";
        // Both indexes are found in a single pass over the columns; the row scan starts as soon as
        // both are known, and if either name never matches the method returns "".
        int searchKeyIndex = -1;
        int configColumnIndex = -1;
        try {
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                if (columnName.equals(searchKey)) {
                    searchKeyIndex = i;
                }
                if (columnName.equals(configColumn)) {
                    configColumnIndex = i;
                }
                if ((searchKeyIndex != -1) && (configColumnIndex != -1)) {
                    for (int j = 0; j < rowCount; j++) {
                        // Only the first matching row counts: with key rows "A","B","A" and search
                        // value "A", the value comes from row 0.
                        if (searchKeyValue.equals(this.configArrayType[searchKeyIndex][j])) {
                            ruselt = this.configArrayType[configColumnIndex][j];
                            break;
                        }
                    }
                    return ruselt;
                }
            }
        } finally {
        }
        return ruselt;
    }

    @Override
    public String getConfigIsExist(String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception {
        String ruselt = "";
        int searchKeyIndex = -1;
        int configColumnIndex = -1;
        // Wrapping the list in commas lets every entry be matched as ",entry,"; for example "X,Y"
        // becomes ",X,Y," and a column value of "X" matches while "XY" does not.
        valueList = "," + valueList + ",";
        // Returns "1" if any row with the key value has a listed column value, otherwise "0",
        // including when either column name is absent.
        String isExist = "0";
        try {
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                if (columnName.equals(searchKey)) {
                    searchKeyIndex = i;
                }
                if (columnName.equals(configColumn)) {
                    configColumnIndex = i;
                }
                if ((searchKeyIndex != -1) && (configColumnIndex != -1)) {
                    for (int j = 0; j < rowCount; j++) {
                        if (searchKeyValue.equals(this.configArrayType[searchKeyIndex][j])) {
                            ruselt = this.configArrayType[configColumnIndex][j];
                            // Matching on ",value," anchors both ends, so only a whole entry
                            // matches.
                            if (ruselt != null && valueList.contains("," + ruselt + ",")) {
                                isExist = "1";
                                break;
                            }
                        }
                    }
                    return isExist;
                }
            }
        } finally {
        }
        return isExist;
    }

    public static int numEleData(String eleStr, String[] columnMetadata) {
        // Returns the position of the first column named eleStr, or 0 when none matches, which
        // gives the same result as a match on the first column.
        int num = 0;
        for (int i = 0; i < columnMetadata.length; i++) {
            if (columnMetadata[i].equals(eleStr)) {
                return i;
            }
        }
        return num;
    }

    @Override
    public Element getConfigRowEleValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        // A null or empty nodeName falls back to "configCache" as the wrapping element name.
        String rootNodeName = (nodeName == null || nodeName.length() <= 0) ? "configCache" : nodeName;
        Element root = doc.createElement(rootNodeName);
        // 获取搜索ID(searchKey)所在的列编号(第几列)。
        int colIndex = numEleData(searchKey, this.configMetaData);

        // 找到该列的，所有数据
        String configColumn[] = this.configArrayType[colIndex];
        for (int i = 0; i < configColumn.length; i++) {
            if (searchKeyValue.equals(configColumn[i])) {
                // A deep copy of the cached Element is appended, so the cached row stays in place.
                root.appendChild(this.configRowEleType[i].cloneNode(true));
            }
        }
        return root;
    }

    @Override
    public String getConfigRowValue(String searchKey, String searchKeyValue, String nodeName) throws Exception {
        // With no matching rows the result is just the empty wrapper, for example
        // "<configCache></configCache>"; matching rows are appended in row order.
        String rootNodeName = (nodeName == null || nodeName.length() <= 0) ? "configCache" : nodeName;
        String res = "<" + rootNodeName + ">";
        // 获取搜索ID(searchKey)所在的列编号(第几列)。
        int colIndex = numEleData(searchKey, this.configMetaData);
        // 找到该列的，所有数据
        String configColumnRow[] = this.configArrayType[colIndex];
        for (int i = 0; i < configColumnRow.length; i++) {
            if (searchKeyValue.equals(configColumnRow[i])) {
                res += this.configRowStrType[i];
            }
        }
        res += "</" + rootNodeName + ">";
        return res;
    }

    @Override
    public List<Map<String, String>> getConfigRowListValue(String searchKey, String searchKeyValue) throws Exception {
        List<Map<String, String>> retData = new ArrayList<Map<String, String>>();
        // Only the search key column is needed, so the scan starts at the first column whose name
        // matches and returns one map per matching row, mapping each column name to that row's
        // value; an unknown key gives an empty list.
        int searchKeyIndex = -1;
        try {
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                if (columnName.equals(searchKey)) {
                    searchKeyIndex = i;
                }
                if (searchKeyIndex != -1) {
                    for (int j = 0; j < rowCount; j++) {
                        if (searchKeyValue.equals(this.configArrayType[searchKeyIndex][j])) {
                            Map<String, String> dataMap = new HashMap<String, String>();
                            // 组装dataMap：字段名对应字段值：
                            for (int k = 0; k < columnCount; k++) {
                                dataMap.put(this.configMetaData[k], this.configArrayType[k][j]);
                            }
                            retData.add(dataMap);
                        }
                    }
                    return retData;
                }
            }
        } finally {
        }
        return retData;
    }

    @Override
    public List<String> getConfigColumnListValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {

        List<String> retData = new ArrayList<String>();

        // Collects the configColumn values of every matching row in first-seen order, keeping one
        // copy of each value, for example "1","2","1" gives ["1","2"].
        int searchKeyIndex = -1;
        int colKeyIndex = -1;
        try {
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                if (columnName.equals(searchKey)) {
                    searchKeyIndex = i;
                }
                if (columnName.equals(configColumn)) {
                    colKeyIndex = i;
                }
                if (searchKeyIndex != -1 && colKeyIndex != -1) {
                    for (int j = 0; j < rowCount; j++) {
                        if (searchKeyValue.equals(this.configArrayType[searchKeyIndex][j])) {
                            String colValue = this.configArrayType[colKeyIndex][j];
                            if (!retData.contains(colValue)) {// 过滤重复的字段值
                                retData.add(colValue);
                            }
                        }
                    }
                    return retData;
                }
            }
        } finally {
        }
        return retData;
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue, String configColumn) throws Exception {

        // Same scan as getConfigColumnListValue, but the HashSet keeps no order.
        Set<String> retData = new HashSet<String>();

        int searchKeyIndex = -1;
        int colKeyIndex = -1;
        try {
            for (int i = 0; i < columnCount; i++) { // 按照列、进行遍历
                String columnName = this.configMetaData[i]; // 表字段列名
                if (columnName.equals(searchKey)) {
                    searchKeyIndex = i;
                }
                if (columnName.equals(configColumn)) {
                    colKeyIndex = i;
                }
                if (searchKeyIndex != -1 && colKeyIndex != -1) {
                    for (int j = 0; j < rowCount; j++) {
                        if (searchKeyValue.equals(this.configArrayType[searchKeyIndex][j])) {
                            String colValue = this.configArrayType[colKeyIndex][j];
                            if (!retData.contains(colValue)) {// 过滤重复的字段值
                                retData.add(colValue);
                            }
                        }
                    }
                    return retData;
                }
            }
        } finally {
        }
        return retData;
    }

    @Override
    public Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue) throws Exception {
        // Both single-column variants need a column to read from that a table cache does not pick
        // on its own, so they always throw.
        throw new Exception("unsupported method in this cache which the type is table!");
    }

    @Override
    public String getConfigColumnValue(String searchKey, String searchKeyValue) throws Exception {
        throw new Exception("unsupported method in this cache which the type is table!");
    }
}
