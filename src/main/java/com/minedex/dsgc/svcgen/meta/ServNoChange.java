/*
 * Renames a service number in every table listed by a metadata query. For each listed table it
 * updates the service-number column from the old value to the new one, and sets the
 * last-updated-by, last-updated-date and version columns when they are named. All updates run on
 * one connection with autocommit off, so they commit together or roll back together, and the
 * outcome is returned as an RtnMsgBean.
 */
package com.minedex.dsgc.svcgen.meta;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.svcgen.utils.MetaDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ServNoChange {
    /**
     * When oldServNo equals newServNo, no update runs but the commit still happens and success is
     * reported.
     */
    public RtnMsgBean changeServNo(String oldServNo, String newServNo, String loginUser) {
        RtnMsgBean rmb = new RtnMsgBean();

        PreparedStatement getChgListPs = null;
        ResultSet getChgListRes = null;
        PreparedStatement updPs = null;
        Connection conn = null;

        try {
            conn = DSUtils.getDSGCDBConnect();
            conn.setAutoCommit(false);
            getChgListPs = MetaDBUtils.getSQLPreparedStatement(conn, 2);
            getChgListRes = getChgListPs.executeQuery();
            while (getChgListRes.next()) {
                String tblName = getChgListRes.getString("TBL_NAME");
                String servNoColName = getChgListRes.getString("SERV_NO_COL");
                String lastUpdateByColName = getChgListRes.getString("LUB_COL");
                String lastUpdateDateColName = getChgListRes.getString("LUB_DATE_COL");
                String objectVersionColName = getChgListRes.getString("OVN_COL");
                // Metadata rows without a table name or a service-number column are skipped.
                if (tblName != null
                        && tblName.trim().length() > 0
                        && servNoColName != null
                        && servNoColName.trim().length() > 0) {
                    if (!oldServNo.equals(newServNo)) {
                        // With all optional columns named, e.g. table T, columns SN, LUB, LUD and
                        // OVN, the statement is "update T set SN = ?,LUB = ?,LUD = sysdate,OVN =
                        // OVN + 1 where SN = ?"; the date comes from the database clock.
                        String sql = "update " + tblName + " set " + servNoColName + " = ?";
                        boolean hasLastUpdateBy = lastUpdateByColName != null && lastUpdateByColName.trim().length() > 0;
                        if (hasLastUpdateBy) {
                            sql += ("," + lastUpdateByColName + " = ?");
                        }
                        if (lastUpdateDateColName != null && lastUpdateDateColName.trim().length() > 0) {
                            sql += ("," + lastUpdateDateColName + " = sysdate");
                        }
                        if (objectVersionColName != null && objectVersionColName.trim().length() > 0) {
                            sql += ("," + objectVersionColName + " = " + objectVersionColName + " + 1");
                        }
                        sql += (" where " + servNoColName + " = ?");
                        updPs = conn.prepareStatement(sql);
                        // Bind indexes follow the optional columns: with a last-updated-by column
                        // they are new=1, user=2, old=3; without it, new=1 and old=2.
                        int paramIdx = 1;
                        updPs.setString(paramIdx++, newServNo);
                        if (hasLastUpdateBy) {
                            updPs.setString(paramIdx++, loginUser);
                        }
                        updPs.setString(paramIdx, oldServNo);
                        updPs.executeUpdate();
                        // Closed after each table because the next iteration prepares a new
                        // statement into the same variable.
                        DSUtils.close(updPs);
                    }
                }

            }
            // A single commit after all tables, so no table keeps the new number unless every
            // update succeeded.
            conn.commit();
            rmb.setRtnCodeSuccess();
            rmb.setRtnMsg("成功更改服务编号！");
        } catch (Exception e) {
            try {
                // Undoes the updates already run on earlier tables when a later one fails.
                conn.rollback();
            } catch (Exception es) {
                es.printStackTrace();
            }
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg("=====>更改服务编号失败：" + CommonUtils.getExceptionTrackDetailInfo(e));
            return rmb;
        } finally {
            DSUtils.close(getChgListRes);
            DSUtils.close(getChgListPs);
            DSUtils.close(updPs);
            DSUtils.close(conn);
        }

        return rmb;
    }

    public static void main(String[] args) {
        ServNoChange snc = new ServNoChange();
        RtnMsgBean rmb = snc.changeServNo("tterere111", "tterere222", "weblogic");
        System.out.println(rmb.getRtnMsg());
    }
}
