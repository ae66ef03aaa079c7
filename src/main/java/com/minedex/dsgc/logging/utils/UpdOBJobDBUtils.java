/*
 * Holds keys that name SQL statements, plus a retry count, and one helper that prepares a
 * statement on the caller's connection. The helper passes a key to SQLLoader.sql and prepares the
 * SQL text it returns. Each key's value equals its own field name, so callers pass these fields
 * straight to getSQLPreparedStatement.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdOBJobDBUtils{
    public final static int RETRY_LIMIT = 2;
    public final static String SQL_QUERY_INST_INFO = "SQL_QUERY_INST_INFO";
    public final static String SQL_LOCK_OB_JOB = "SQL_LOCK_OB_JOB";
    public final static String SQL_QUERY_OB_JOB = "SQL_QUERY_OB_JOB";
    public final static String SQL_DEL_OB_JOB = "SQL_DEL_OB_JOB";
    public final static String SQL_UPD_OB_JOB = "SQL_UPD_OB_JOB";
    public final static String SQL_UPD_OUTBOUND = "SQL_UPD_OUTBOUND";
    public final static String SQL_QUERY_OB_INFO = "SQL_QUERY_OB_INFO";
    public final static String SQL_UPD_OUTBOUND1 = "SQL_UPD_OUTBOUND1";
    public final static String SQL_UPD_OUTBOUND2 = "SQL_UPD_OUTBOUND2";
    public final static String SQL_UPD_OUTBOUND3 = "SQL_UPD_OUTBOUND3";
    
    
    public final static String SQL_CLEAN_OBJOB_OLDTASK = "SQL_CLEAN_OBJOB_OLDTASK";
    public final static String SQL_CLEAN_OBJOB_EXIST = "SQL_CLEAN_OBJOB_EXIST";
    public final static String SQL_BAK_OBJOB_NOEXIST = "SQL_BAK_OBJOB_NOEXIST";
    public final static String SQL_CLEAN_OBJOB_NOEXIST = "SQL_CLEAN_OBJOB_NOEXIST";
    


    /**
     * The caller owns the returned statement and must close it; an SQLException from
     * prepareStatement is not caught here, so the caller sees it directly.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode)
            throws SQLException {
        return conn.prepareStatement(SQLLoader.sql(sqlCode));
    }
}
