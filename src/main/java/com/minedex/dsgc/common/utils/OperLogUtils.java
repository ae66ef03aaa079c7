/*
 * Reads the rows of a named table that match simple equality conditions, turns them into an XML
 * text, and stores that text under a log ID in DSGC_OPER_LOG_DETAIL. recordLogDetails builds and
 * runs the select with bound values, copies each row into a column-name map, and builds the XML
 * with escaped values. It then closes the query, reuses the statement variable for the insert, and
 * commits. The caller supplies the connection and keeps it, because only the statement is closed
 * here. main runs it once as a test.
 */
package com.minedex.dsgc.common.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperLogUtils {
    /**
     * 某张表记录存储成xml格式，存到DSGC_OPER_LOG_DETAIL表中
     *
     * @param conn
     * @param logId        日志ID
     * @param tbl          表表名
     * @param searchKeyMap 查询条件 map
     * @throws Exception
     */
    public static void recordLogDetails(Connection conn, String logId, String tbl, Map<String, String> searchKeyMap) throws Exception {
        PreparedStatement insertDetailPs = null;
        ResultSet rs = null;
        ResultSetMetaData md = null;
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // "where 1=1" lets every condition be added the same way, as " and KEY = ?", whether
            // or not it is the first.
            StringBuffer sql = new StringBuffer("select * from " + tbl.toUpperCase() + " where 1=1");
            // 查询条件的值按参数绑定
            List<String> values = new ArrayList<>();
            if (searchKeyMap != null) {
                for (Map.Entry entry : searchKeyMap.entrySet()) {
                    String key = (String) entry.getKey();
                    System.out.println(key + "值为" + searchKeyMap.get(key));
                    // Entries with a null or empty value add no condition, so {DEVE_ID: ""}
                    // selects every row of the table; values are collected in the same order as
                    // their placeholders.
                    if (searchKeyMap.get(key) != null && !searchKeyMap.get(key).isEmpty()) {
                        sql.append(" and " + key + " = ?");
                        values.add(searchKeyMap.get(key));
                    }
                }
            }
            System.out.println(sql.toString());
            insertDetailPs = conn.prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                // JDBC parameters are 1-based, so the first collected value binds to index 1.
                insertDetailPs.setString(i + 1, values.get(i));
            }
            rs = insertDetailPs.executeQuery();
            md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            Map<String, Object> rowData;
            while (rs.next()) {
                rowData = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    // Rows are keyed by column name in a HashMap, so a repeated column name keeps
                    // only the last value, and column order in the XML is not the table's order.
                    rowData.put(md.getColumnName(i), rs.getObject(i));
                }
                list.add(rowData);
            }
            StringBuffer xmldata = new StringBuffer();
            // Each row's columns go into their own <row> element.
            for (Map rowMap : list) {
                xmldata.append("\t\t<row>\n");
                for (Object key : rowMap.keySet()) {
                    // Values go through escapeXml; a SQL NULL becomes the text "null" because
                    // String.valueOf is given a null Object.
                    xmldata.append("\t\t\t<col name = '" + key + "'>" + escapeXml(rowMap.get(key)) + "</col>\n");
                }
                xmldata.append("\t\t</row>\n");
            }
            String xml = "<tbl name = \"" + tbl + "\">\n" +
                    "\t<rows>\n" +
                    xmldata +
                    "\t</rows>\n" +
                    " </tbl>\n";
            // The same variable is reused for the insert, so the query result set and statement
            // are closed here before it is reassigned.
            rs.close();
            insertDetailPs.close();
            // The insert has no column list, so DSGC_OPER_LOG_DETAIL must have exactly two
            // columns: the log ID first, then the XML.
            insertDetailPs = conn.prepareStatement("insert into DSGC_OPER_LOG_DETAIL values (?,?)");
            insertDetailPs.setString(1, logId);
            insertDetailPs.setString(2, xml);
            int row = insertDetailPs.executeUpdate();
            // This commits everything pending on the caller's connection, not just this insert.
            conn.commit();
            if (row > 0) {
                System.out.println("存储成功");
            } else {
                System.out.println("存储失败");
            }
        } catch (SQLException se) {
            // SQLExceptions are only printed, so the caller gets no error; other exceptions still
            // propagate through the throws clause.
            se.printStackTrace();
        } finally {
            DSUtils.close(insertDetailPs);
        }
    }

    private static String escapeXml(Object value) {
        // "&" is replaced first so the entities added by later replacements are not escaped again;
        // "a<b" becomes "a&lt;b".
        String s = String.valueOf(value);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    //测试
    public static void main(String[] args) {
        Connection conn = DSUtils.getDSGCDBConnect();
        String deveId = "";
        Map<String, String> param1 = new HashMap<>();
        param1.put("DEVE_ID", deveId);
        try {
            // DEVE_ID is empty, so no condition is added and all rows of DSGC_SVCGEN_OB_HTTPHDS
            // are stored under log ID "11111".
            recordLogDetails(conn, "11111", "DSGC_SVCGEN_OB_HTTPHDS", param1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
