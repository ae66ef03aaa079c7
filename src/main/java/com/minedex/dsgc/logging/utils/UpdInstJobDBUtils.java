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

public class UpdInstJobDBUtils{
    public final static int RETRY_LIMIT = 2; 

    public final static String SQL_DEL_INST_JOB = "SQL_DEL_INST_JOB";
    public final static String SQL_UPD_INST_JOB = "SQL_UPD_INST_JOB";
    public final static String SQL_UPDATE_INST = "SQL_UPDATE_INST";
    public final static String SQL_UPDATE_INST1 = "SQL_UPDATE_INST1";  
    public final static String SQL_LOCK_INST_JOB = "SQL_LOCK_INST_JOB";
    public final static String SQL_QUERY_INST_JOB = "SQL_QUERY_INST_JOB";
    public final static String SQL_UPDATE_INST2 = "SQL_UPDATE_INST2";
    public final static String SQL_UPDATE_INST3 = "SQL_UPDATE_INST3";
    
    public final static String SQL_CLEAN_INSTJOB_OLDTASK = "SQL_CLEAN_INSTJOB_OLDTASK";
    public final static String SQL_CLEAN_INSTJOB_EXIST = "SQL_CLEAN_INSTJOB_EXIST";
    public final static String SQL_BAK_INSTJOB_NOEXIST = "SQL_BAK_INSTJOB_NOEXIST";
    public final static String SQL_CLEAN_INSTJOB_NOEXIST = "SQL_CLEAN_INSTJOB_NOEXIST";
    

    /**
     * The caller owns the returned statement and must close it; an SQLException from
     * prepareStatement is not caught here.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode)
            throws SQLException {
        return conn.prepareStatement(SQLLoader.sql(sqlCode));
    }
}
