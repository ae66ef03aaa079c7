/*
 * Prepares statements for handling service exception rules: a lookup by SQL key, two queries whose
 * IN filters are built by concatenating the given codes into the statement text, and an
 * alert-count increment. It also looks up a tracked instance's error payload. Callers bind any
 * remaining parameters and own the returned statements; getErrorMsgByTrackId opens and closes its
 * own.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.sql.SQLLoader;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

public class ServExceptionDBUtils {
    /**
     * Key passed to SQLLoader for the error-instance query.
     */
    public static final String SQL_GET_EXCPTS_INST = "SQL_GET_EXCPTS_INST";// sql查询错误实例

    public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
        return conn.prepareStatement(SQLLoader.sql(sqlCode));
    }

    /**
     * The returned statement keeps one placeholder, the rule id, for the caller to bind. Example:
     * codes A and B append " and S.SERV_NO in ('A','B')". Each code is wrapped in single quotes as
     * given.
     */
    public static PreparedStatement getExcptRuleServNoSQLPreparedStatement(Connection conn, Set<String> inParams)
            throws SQLException {
        String sql = "SELECT S.SERV_NO,R.MN_LEVEL,S.FILTER_EXPR,S.EXPR_REF_ID FROM DSGC_MN_SERVEXCPT_RULEEXPR R,DSGC_MN_SERVICES S WHERE R.SEE_ID = S.EXPR_REF_ID AND R.IS_ENABLE = 'Y' AND R.RULE_ID = ? ";
        if (inParams != null && inParams.size() > 0) {
            Iterator<String> iters = inParams.iterator();
            String inParamStr = null;
            while (iters.hasNext()) {
                if (inParamStr == null) {
                    // This branch runs for the first element and opens the IN list, which is
                    // closed and appended to sql after the loop.
                    inParamStr = " and S.SERV_NO in ('" + iters.next() + "'";
                } else {
                    inParamStr = inParamStr + ",'" + iters.next() + "'";
                }
            }
            sql = sql + inParamStr + ")";
        } else {
            // A null or empty set appends a condition that is never true, so the query returns no
            // rows instead of ending with an empty IN list.
            sql = sql + " and 1<>1";
        }
        return conn.prepareStatement(sql);
    }

    /**
     * Same building pattern as above: the IN filter, or the empty-set guard "1<>1", is appended to the statement text.
     */
    public static PreparedStatement getSERuleSubscributeUsers(Connection conn, Set<String> inParams)
            throws SQLException {
        // This query has no placeholders, so it can run as returned.
        String sql = "SELECT S.SCB_USER,S.MN_RULE FROM DSGC_MN_SUBCRIBES S WHERE  S.IS_ENABLE = 'Y' ";
        if (inParams != null && inParams.size() > 0) {
            Iterator<String> iters = inParams.iterator();
            String inParamStr = null;
            while (iters.hasNext()) {
                if (inParamStr == null) {
                    inParamStr = " and S.MN_RULE in ('" + iters.next() + "'";
                } else {
                    inParamStr = inParamStr + ",'" + iters.next() + "'";
                }
            }
            sql = sql + inParamStr + ")";
        } else {
            sql = sql + " and 1<>1";
        }
        return conn.prepareStatement(sql);
    }

    public static PreparedStatement updateSEAlertCount(Connection conn) throws SQLException {
        // Parameter 1 is the increment to add and parameter 2 is the rule expression id.
        String sql = "UPDATE DSGC_MN_SERVEXCPT_RULEEXPR SET ALERT_COUNT = ALERT_COUNT + ?  WHERE SEE_ID = ?";
        return conn.prepareStatement(sql);
    }

    /**
     * Returns an empty string when no row matches or the query fails; only the first row's
     * PAYLOAD_DATA is read.
     */
    public static String getErrorMsgByTrackId(Connection loggingConn,String trackId) {
        PreparedStatement ps=null;
        ResultSet res=null;
        String errorMsg="";
        try {
            ps= loggingConn.prepareStatement(SQLLoader.sql("SQL_QUERY_ERROR"));
            ps.setString(1, trackId);
            res=ps.executeQuery();
            if (res.next()){
                errorMsg=res.getString("PAYLOAD_DATA");
            }
        }catch (Exception e){
            // Errors are logged and not thrown, so callers see the same empty result as for a
            // missing record.
            DSGCLogger.error("DSGC_LOGGING",e,"raise error in query instance error detail!");
        }finally {
            DSUtils.close(res);
            DSUtils.close(ps);
        }
        return errorMsg;
    }
}
