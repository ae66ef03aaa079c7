/*
 * Maps integer SQL codes to fixed SQL text and prepares that text as JDBC statements on a
 * connection the caller supplies. getSQLPreparedStatement serves the log insert and the lookup,
 * property, service and IP-rule queries, and getCallableStatement serves two stored-procedure
 * calls. Each returns null for a code it does not handle, so callers must check before binding.
 * The caller owns both the connection and the returned statement, and main shows the order:
 * connect, get statement, bind, execute, read output, then close the statement and the connection.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class DBUtil {
    
    /**
     * Codes 10 to 43 belong to getSQLPreparedStatement and codes 50 and 500 to
     * getCallableStatement; passing a code to the other method yields null.
     */
    public static final int SQL_ADD_JOB_LOG_INFO = 10;
    public static final int SQL_DEL_LOG_INFO = 20;
    public static final int SQL_UPD_LOG_INFO = 30;
    public static final int SQL_SLT_FND_LOOK_UP_INFO = 40;
    public static final int SQL_SLT_FND_PROPERTIES_INFO = 41;
    public static final int SQL_SLT_SERVICE_INFO = 42;
    public static final int SQL_SLT_IP_RULES_INFO = 43;

    public static final int SQL_PKG_TEST = 500;
    
    public static final int SQL_PKG_DEL_TAB_INFO = 50;
    
    
    /**
     * Prepares the statement for the given SQL code; returns null for unknown codes.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        if (SQL_ADD_JOB_LOG_INFO == sqlCode) {
            // Seven parameters are bound in column order, elog_id through message; both dates come
            // from sysdate, and the audit user and version number are literals.
            sql = "insert into dsgc_ess_log(elog_id,sjob_code,sjob_name,task_count,run_server,status,message,creation_date,created_by,last_update_date,last_updated_by,version_number) \n"
            + "values(?,?,?,?,?,?,?,sysdate,'ESB',sysdate,'ESB',1) ";
        } else if (SQL_DEL_LOG_INFO == sqlCode) {
            sql = "";
        } else if (SQL_UPD_LOG_INFO == sqlCode) {
            sql = "";
        } else if (SQL_SLT_FND_LOOK_UP_INFO == sqlCode) {
            // Takes one parameter, the lookup type, and returns every value row joined to that
            // type by LOOKUP_ID.
            sql = "SELECT  t.LOOKUP_CODE,t.MEANING,T.DESCRIPTION, T.TAG "
                + "FROM FND_LOOKUP_TYPES ty, "
                + "FND_LOOKUP_VALUES t "
                + "where ty.LOOKUP_ID = t.LOOKUP_ID "
                + "and ty.LOOKUP_TYPE =? ";
        } else if (SQL_SLT_FND_PROPERTIES_INFO == sqlCode) {
            sql = "SELECT PROPERTY_KEY,PROPERTY_VALUE,PROPERTY_DESCRIPTION FROM FND_PROPERTIES "
                + "where PROPERTY_KEY = ? ";
        } else if (SQL_SLT_SERVICE_INFO == sqlCode) {
            sql = "SELECT s.SERV_NO,s.SERV_NAME,s.SUBORDINATE_SYSTEM sys_code,"
                + "s.SUBORDINATE_COMPANY company_code,s.SERV_STATUS,s.BASIC_AUTH_STATUS,s.NORMAL_RETURN "
                + "FROM DSGC_SERVICES s "
                + "where s.SERV_NO = ? ";
        } else if (SQL_SLT_IP_RULES_INFO == sqlCode){
            sql = "select s.RULE_CODE,s.RULE_NAME,s.RULE_TYPE,s.RULE_EXPRESSION,s.SYS_CODE,s.RULE_DESP from DSGC_IP_RULES s where 1=1 ";
        }
        else {
            return null;
        }

        if (ps == null) {
            ps = conn.prepareStatement(sql);
        }
        return ps;
    }

    /**
     * The number of placeholders in each call string is the number of parameters the caller must
     * bind or register: two for code 500 and four for code 50.
     */
    public static CallableStatement getCallableStatement(Connection conn, int sqlCode) throws Exception {
        CallableStatement cs = null;
        String sql = null;
        if (SQL_PKG_TEST == sqlCode) {
            sql = "{call YSTAR_TOOL_PKG.PRO_TEST(?,?)}";
        } else if (SQL_PKG_DEL_TAB_INFO == sqlCode){
            sql = "{call YSTAR_TOOL_PKG.CLEAR_TABLE_DATA(?,?,?,?)}";
        }
        else {
            return null;
        }

        if (cs == null) {
            cs = conn.prepareCall(sql);
        }
        return cs;
    }

    public static void main(String[] args) {
        Connection conn = null;
        CallableStatement cs = null;
        try {
            if (conn == null || conn.isClosed()) {
                conn = DSUtils.getDSGCDBConnect();
            }
 
            // Code 50 is SQL_PKG_DEL_TAB_INFO; parameter 2 is registered as a VARCHAR output
            // before execute so that getString(2) can read it afterwards.
            cs = getCallableStatement(conn,50);
            cs.setInt(1, 100);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            String flag = cs.getString(2);
            System.out.println("out->" + flag);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The statement is closed before its connection, and both closes run in finally even
            // when the call throws.
            DSUtils.close(cs);  
            DSUtils.close(conn); 
        }
    }
}
