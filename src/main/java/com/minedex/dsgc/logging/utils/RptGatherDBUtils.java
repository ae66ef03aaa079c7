/*
 * Holds the lookup codes for the report-gathering SQL and turns a code into a JDBC
 * PreparedStatement. Each constant's value is its own name, and that string is the key
 * SQLLoader.sql resolves to statement text, so changing a value breaks the lookup unless the SQL
 * source uses the same key. Callers pick a constant and pass it with their own open Connection to
 * getSQLPreparedStatement, then bind parameters and execute.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RptGatherDBUtils {

    /**
     * Get, delete and insert keys for the REBACK list.
     */
    public static final String SQL_GET_REBACK_LIST = "SQL_GET_REBACK_LIST";
    public static final String SQL_DEL_REBACK_LIST = "SQL_DEL_REBACK_LIST";
    public static final String SQL_INSERT_REBACK_LIST = "SQL_INSERT_REBACK_LIST";

    /**
     * Task-list and gather-data keys for the SERV side; SQL_GET_GATHER_DATA2 carries neither a
     * SERV nor a SYS suffix.
     */
    public static final String SQL_GET_CUR_TASK_LIST_SERV = "SQL_GET_CUR_TASK_LIST_SERV";
    public static final String SQL_GET_GATHER_DATA_SERV = "SQL_GET_GATHER_DATA_SERV";
    public static final String SQL_GET_GATHER_DATA2 = "SQL_GET_GATHER_DATA2";

    /**
     * The SERV report keys form a grid of query, update and INST statements, one of each for the
     * HOUR, DAY, MONTH, YEAR and TOTAL periods.
     */
    public static final String SQL_QUERY_RPT_SERV_HOUR = "SQL_QUERY_RPT_SERV_HOUR";
    public static final String SQL_QUERY_RPT_SERV_DAY = "SQL_QUERY_RPT_SERV_DAY";
    public static final String SQL_QUERY_RPT_SERV_MONTH = "SQL_QUERY_RPT_SERV_MONTH";
    public static final String SQL_QUERY_RPT_SERV_YEAR = "SQL_QUERY_RPT_SERV_YEAR";
    public static final String SQL_QUERY_RPT_SERV_TOTAL = "SQL_QUERY_RPT_SERV_TOTAL";

    public static final String SQL_UPD_RPT_SERV_HOUR = "SQL_UPD_RPT_SERV_HOUR";
    public static final String SQL_UPD_RPT_SERV_DAY = "SQL_UPD_RPT_SERV_DAY";
    public static final String SQL_UPD_RPT_SERV_MONTH = "SQL_UPD_RPT_SERV_MONTH";
    public static final String SQL_UPD_RPT_SERV_YEAR = "SQL_UPD_RPT_SERV_YEAR";
    public static final String SQL_UPD_RPT_SERV_TOTAL= "SQL_UPD_RPT_SERV_TOTAL";

    public static final String SQL_INST_RPT_SERV_HOUR = "SQL_INST_RPT_SERV_HOUR";
    public static final String SQL_INST_RPT_SERV_DAY = "SQL_INST_RPT_SERV_DAY";
    public static final String SQL_INST_RPT_SERV_MONTH = "SQL_INST_RPT_SERV_MONTH";
    public static final String SQL_INST_RPT_SERV_YEAR = "SQL_INST_RPT_SERV_YEAR";
    public static final String SQL_INST_RPT_SERV_TOTAL= "SQL_INST_RPT_SERV_TOTAL";

    /**
     * The SYS report keys repeat the same fifteen-key grid, with SYS in place of SERV.
     */
    public static final String SQL_QUERY_RPT_SYS_HOUR = "SQL_QUERY_RPT_SYS_HOUR";
    public static final String SQL_QUERY_RPT_SYS_DAY = "SQL_QUERY_RPT_SYS_DAY";
    public static final String SQL_QUERY_RPT_SYS_MONTH = "SQL_QUERY_RPT_SYS_MONTH";
    public static final String SQL_QUERY_RPT_SYS_YEAR = "SQL_QUERY_RPT_SYS_YEAR";
    public static final String SQL_QUERY_RPT_SYS_TOTAL = "SQL_QUERY_RPT_SYS_TOTAL";

    public static final String SQL_UPD_RPT_SYS_HOUR = "SQL_UPD_RPT_SYS_HOUR";
    public static final String SQL_UPD_RPT_SYS_DAY = "SQL_UPD_RPT_SYS_DAY";
    public static final String SQL_UPD_RPT_SYS_MONTH = "SQL_UPD_RPT_SYS_MONTH";
    public static final String SQL_UPD_RPT_SYS_YEAR = "SQL_UPD_RPT_SYS_YEAR";
    public static final String SQL_UPD_RPT_SYS_TOTAL= "SQL_UPD_RPT_SYS_TOTAL";

    public static final String SQL_INST_RPT_SYS_HOUR = "SQL_INST_RPT_SYS_HOUR";
    public static final String SQL_INST_RPT_SYS_DAY = "SQL_INST_RPT_SYS_DAY";
    public static final String SQL_INST_RPT_SYS_MONTH = "SQL_INST_RPT_SYS_MONTH";
    public static final String SQL_INST_RPT_SYS_YEAR = "SQL_INST_RPT_SYS_YEAR";
    public static final String SQL_INST_RPT_SYS_TOTAL= "SQL_INST_RPT_SYS_TOTAL";

    /**
     * SYS counterparts of the SERV task-list and gather-data keys.
     */
    public static final String SQL_GET_CUR_TASK_LIST_SYS = "SQL_GET_CUR_TASK_LIST_SYS";
    public static final String SQL_GET_GATHER_DATA_SYS = "SQL_GET_GATHER_DATA_SYS";

    /**
     * Resolves sqlCode through SQLLoader and prepares the text on conn, letting any SQLException
     * reach the caller. The caller owns the returned statement and must close it; conn stays open.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
        return conn.prepareStatement(SQLLoader.sql(sqlCode));
    }
}
