/*
 * Writes notices for users and reads the subscribers of a rule. Both pushMyNotifications overloads
 * queue SQL_INSERT_MN_NOTICES rows marked unread and run them as one batch: one repeats every bean
 * for every user in a list, the other takes the user from each bean. getMNRuleScributeUsers lists
 * the enabled subscribers of a rule. Each method uses the caller's connection when one is given,
 * or opens its own on null and closes it afterwards, and each logs exceptions without rethrowing
 * them.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.sql.SQLLoader;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.MyNtyBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyNtyDBUtils {

    /**
     * This value is bound as the read state of every inserted notice, so each new notice starts
     * unread.
     */
    public static final int READ_STAT_UNREAD = 0;
    /**
     * Returns the subscribers of one rule whose IS_ENABLE is 'Y'; the rule id is the only bind
     * parameter.
     */
    public static final String GET_NTY_USERS = "select scb_user from DSGC_MN_SUBCRIBES where IS_ENABLE = 'Y' and MN_RULE = ?";

    public static void pushMyNotifications(Connection loggingConn, List<MyNtyBean> ntys,List<String> ntyUsers){
        PreparedStatement insertPs = null;
        // This flag records whether the connection was opened here, so the finally block closes
        // only that connection and leaves a caller's connection open.
        boolean isNewConnction = false;
        try {
            // Null or empty beans, or a null user list, skip all work; an empty user list still
            // reaches executeBatch with nothing queued.
            if (ntys!=null&&ntys.size()>0&&ntyUsers!=null){
                if (loggingConn==null){
                    loggingConn = DSUtils.getDSGCDBConnect();
                    isNewConnction = true;
                }
                insertPs = loggingConn.prepareStatement(SQLLoader.sql("SQL_INSERT_MN_NOTICES"));
                Iterator<MyNtyBean> iters = ntys.iterator();
                // Rows are the cross product of beans and users. For example, 2 beans and the
                // users [a, null, b] give 4 rows, because null user ids are skipped.
                while(iters.hasNext()){
                    MyNtyBean mnb = iters.next();
                    Iterator<String> ntyUserIter = ntyUsers.iterator();
                    while(ntyUserIter.hasNext()) {
                        String userId = ntyUserIter.next();
                        if (userId != null) {
                            insertPs.setString(1, userId);
                            insertPs.setString(2, mnb.getMnTitle());
                            insertPs.setString(3, mnb.getMnCnt());
                            insertPs.setString(4, mnb.getMnType());
                            insertPs.setString(5, mnb.getRefType());
                            insertPs.setString(6, mnb.getRefValue());
                            insertPs.setInt(7, mnb.getMnLevel());
                            insertPs.setInt(8, READ_STAT_UNREAD);
                            insertPs.addBatch();
                        }
                    }
                }
                // All rows go out in one batch. A failure is only logged, so the caller cannot
                // tell which rows, if any, were written.
                insertPs.executeBatch();
            }
        }catch (Exception e){
            DSGCLogger.error("DSGC_LOGGING",e,"insert into DSGC_MN_NOTICES raise exception !");
        }finally {
            DSUtils.close(insertPs);
            if (isNewConnction){
                DSUtils.close(loggingConn);
            }
        }
    }

    public static void pushMyNotifications(Connection loggingConn, List<MyNtyBean> ntys){
        PreparedStatement insertPs = null;
        boolean isNewConnction = false;
        try {
            // Unlike the other overload, this one needs no user list, because each bean carries
            // its own recipient.
            if (ntys!=null&&ntys.size()>0){
                if (loggingConn==null){
                    loggingConn = DSUtils.getDSGCDBConnect();
                    isNewConnction = true;
                }
                insertPs = loggingConn.prepareStatement(SQLLoader.sql("SQL_INSERT_MN_NOTICES"));
                Iterator<MyNtyBean> iters = ntys.iterator();
                while(iters.hasNext()){
                    MyNtyBean mnb = iters.next();
                    // The user id comes from the bean and is bound even when it is null.
                    insertPs.setString(1,mnb.getNtyUsser());
                    insertPs.setString(2,mnb.getMnTitle());
                    insertPs.setString(3,mnb.getMnCnt());
                    insertPs.setString(4,mnb.getMnType());
                    insertPs.setString(5,mnb.getRefType());
                    insertPs.setString(6,mnb.getRefValue());
                    insertPs.setInt(7,mnb.getMnLevel());
                    insertPs.setInt(8,READ_STAT_UNREAD);
                    insertPs.addBatch();
                }
                insertPs.executeBatch();
            }
        }catch (Exception e){
            DSGCLogger.error("DSGC_LOGGING",e,"insert into DSGC_MN_NOTICES raise exception !");
        }finally {
            DSUtils.close(insertPs);
            if (isNewConnction){
                DSUtils.close(loggingConn);
            }
        }
    }

    /**
     * The result is never null: an error or a rule with no subscribers both give an empty list.
     */
    public static List<String> getMNRuleScributeUsers(Connection loggingConn,String ruleId){
        List<String> users = new ArrayList<>();
        PreparedStatement queryPs = null;
        ResultSet res = null;
        boolean isNewConnction = false;
        try {
            if (loggingConn==null){
                loggingConn = DSUtils.getDSGCDBConnect();
                isNewConnction = true;
            }
            queryPs = loggingConn.prepareStatement(GET_NTY_USERS);
            queryPs.setString(1,ruleId);
            res = queryPs.executeQuery();
            while(res.next()){
                String userCode = res.getString("scb_user");
                // Null or blank codes are dropped, but kept codes are stored untrimmed; for
                // example, " u1 " is added as is.
                if (userCode!=null&&userCode.trim().length()>0){
                    users.add(userCode);
                }
            }
        }catch (Exception e){
            DSGCLogger.error("DSGC_LOGGING",e,"query users from  DSGC_MN_SUBCRIBES raise exception !");
        }finally {
            DSUtils.close(res);
            DSUtils.close(queryPs);
            if (isNewConnction){
                DSUtils.close(loggingConn);
            }
        }
        return users;
    }
}
