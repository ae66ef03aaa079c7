/*
 * Turns recent service failure records into per-user notifications for one notification rule. The
 * run entry first checks that the rule has subscribers. If it does, it reads the failure instances
 * in the time window and groups them by service, then reads each service's filter expressions and
 * the users subscribed to each expression. It then matches every instance against its service's
 * filters and writes the per-expression match counts back. The instance maps are filled in that
 * order, and each step reads what earlier steps stored, so the call sequence must be kept. ruleId,
 * curDate, lastRunDate and newAlertCount come from the superclass; lastRunDate may be moved
 * forward here and newAlertCount is increased.
 */
package com.minedex.dsgc.nty.entities.mynty.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommentsUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.PushNtyBean;
import com.minedex.dsgc.nty.entities.mynty.MyNtyRuleEntity;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.MyNtyBean;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.ServExceptionInstBean;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.ServExcptExprBean;
import com.minedex.dsgc.nty.utils.MyNtyDBUtils;
import com.minedex.dsgc.nty.utils.PushNtyUtils;
import com.minedex.dsgc.nty.utils.ServExceptionDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServExceptionNtyEntity extends MyNtyRuleEntity {

    /**
     * 存放本次通知中需要推送的服务异常/失败
     * <服务ID,服务异常/失败记录>
     */
    private Map<String, List<ServExceptionInstBean>> excpts = new HashMap<>();

    /**
     * 存放本次通知异常/失败推送的过滤字段
     * <服务ID,过滤字段>
     */
    private Map<String, List<ServExcptExprBean>> ntyFilter = new HashMap<>();

    /**
     * 存放过滤字段匹配的异常/失败记录数
     * <过滤字段EXPR_REF_ID,异常/失败匹配数>
     */
    private Map<String, Integer> alertCount = new HashMap<>();

    /**
     * 存放规则对应的订阅人
     * <过滤字段EXPR_REF_ID, 订阅人列表>
     */
    private Map<String, Set<String>> ruleSubscributeUsers = new HashMap<>();

    /**
     * 异常/失败记录查询的时间范围
     */
    private static long diffDaysInMills = 8*3600*1000L;

    /**
     * 异常/失败记录查询每次限制的记录数量
     */
    private static int ROW_LIMIT = 200;

    /**
     * 服务异常/失败的通知规则执行入口
     */
    @Override
    protected RtnMsgBean doMyNtyRule(Connection loggingConn) throws Exception {
        // Starts as success and becomes failed only when an exception reaches the catch below.
        // The query helpers log their errors and rethrow them, so those errors also mark it failed.
        RtnMsgBean rmb = RtnMsgBean.initSuccess();
        try{
            // The rule's own subscriber list only decides whether the run happens at all; the
            // users who actually receive notices are looked up later per filter expression.
            List<String> ntyUsers = MyNtyDBUtils.getMNRuleScributeUsers(loggingConn, ruleId);
            if (ntyUsers!=null && ntyUsers.size()>0){
                // The order matters: excpts must be filled before the filter query, which builds
                // its statement from excpts' service numbers. ntyFilter and ruleSubscributeUsers
                // must be filled before doNtyFilter, and alertCount is only complete after
                // doNtyFilter.
                queryServExceptions(loggingConn);
                queryServExcptNtyRuleFilterExpr(loggingConn);
                doNtyFilter(loggingConn);
                updateRuleAlertCount(loggingConn);
            }
    	} catch (Exception e) {
    		rmb.setRtnCodeFailed();
    		// The return message carries the full stack detail of the exception, not just its
    		// message text.
    		rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
            DSGCLogger.error("DSGC_LOGGING", e,"execute my service exception notification failed! the rule id is "+ruleId);
    	}
        return rmb;
    }

    /**
     * Loads this rule's failure instances between lastRunDate and curDate and groups them by
     * service number into excpts.
     */
    private void queryServExceptions(Connection loggingConn) {
        // The look-back is capped at 8 hours (28,800,000 ms). Example: with curDate 20:00 and
        // lastRunDate 06:00 the gap is 14 hours, so lastRunDate becomes 12:00. A gap of exactly 8
        // hours is left unchanged.
        if ( (curDate.getTime()-lastRunDate.getTime()) > diffDaysInMills ){
            lastRunDate = new Timestamp( curDate.getTime()-diffDaysInMills );
        }
        // The partition bounds widen the window by 8 hours on each side: with lastRunDate 12:00
        // and curDate 20:00 they run from 04:00 to 04:00 the next day. Parameters 2 and 3 carry
        // the actual window and parameters 4 and 5 carry these wider bounds.
        Timestamp partionDateStart = new Timestamp( lastRunDate.getTime()-diffDaysInMills ) ; //lastRunDate - DiffRun;
        Timestamp partionDateEnd = new Timestamp( curDate.getTime()+diffDaysInMills ) ; //curDate + $DiffRun;
        PreparedStatement queryPs=null;
        ResultSet res=null;
        try {
            queryPs = ServExceptionDBUtils.getSQLPreparedStatement(loggingConn, "SQL_GET_EXCPTS_INST");

            queryPs.setString( 1, ruleId );
            queryPs.setTimestamp( 2, lastRunDate );
            queryPs.setTimestamp( 3, curDate );
            queryPs.setTimestamp( 4, partionDateStart );
            queryPs.setTimestamp( 5, partionDateEnd );
            // ROW_LIMIT (200) is bound as the sixth parameter; how it caps the rows is decided by
            // the named SQL.
            queryPs.setInt( 6, ROW_LIMIT );
            res = queryPs.executeQuery();

            while (res.next()){
                String servNo = res.getString("serv_no");
                // Rows without a service number are dropped, because instances are grouped,
                // filtered and pushed per service.
                if(servNo==null || servNo.length()<=0 ) continue;
                ServExceptionInstBean sib = new ServExceptionInstBean();
                sib.setTrackId( res.getString("track_id") );
                sib.setToken( res.getString("token") );
                sib.setServNO( servNo );
                sib.setReqFrom( res.getString("req_from") );
                sib.setStartTime( res.getTimestamp("start_time") );
                sib.setEndTime( res.getTimestamp("end_time") );
                sib.setInstStatus( res.getString("inst_status") );
                sib.setBizStatus( res.getString("biz_status") );
                sib.setBizDetail( res.getString("biz_status_dtl") );
                sib.setUrlParams( res.getString("url_params") );
                sib.setUserHeaders( res.getString("user_headers") );
                sib.setShHeaders( res.getString("sh_headers") );
                // A list is created on the first instance of a service, so every key in excpts
                // maps to at least one instance.
                List<ServExceptionInstBean> exInst = excpts.get(servNo);
                if(exInst==null){
                    exInst = new ArrayList<>() ;
                    excpts.put(servNo, exInst);
                }
                exInst.add(sib);
            }
        }catch(Exception e){
            DSGCLogger.error("DSGC_LOGGING", e,
            		"my notification|ServExcptNty: raise error in select the exception instance from dsgc_log_instance!!");
            // Wrapping the error in a RuntimeException lets it reach the run entry, which marks
            // the result failed; the finally block still closes the result set and statement.
            throw new RuntimeException(e);
        }finally{
            DSUtils.close(res);
            DSUtils.close(queryPs);
        }
    }

    /**
     * Reads this rule's filter expressions for the services present in excpts and groups them by
     * service into ntyFilter. It then loads the subscribers for every expression id it saw.
     */
    private void queryServExcptNtyRuleFilterExpr(Connection loggingConn) {
        Set<String> servNoSet = excpts.keySet();
        PreparedStatement queryPs = null;
    	ResultSet res = null;
        try{
            queryPs = ServExceptionDBUtils.getExcptRuleServNoSQLPreparedStatement(loggingConn, servNoSet);

            queryPs.setString( 1, ruleId );

            res = queryPs.executeQuery();

            Set<String> allExprRefIdSet = new HashSet<>();
            while (res.next()) {
                ServExcptExprBean seb = new ServExcptExprBean();
                String servNo = res.getString("SERV_NO");
                seb.setFilterExpr(res.getString("FILTER_EXPR"));
                seb.setExprRefId(res.getString("EXPR_REF_ID"));
                seb.setMnLevel(res.getInt("MN_LEVEL"));

                // The id is collected before the service-number check, so an expression row with a
                // blank SERV_NO still has its subscribers loaded, even though it is attached to no
                // service.
                allExprRefIdSet.add(seb.getExprRefId());

                if(servNo==null || servNo.length()<=0 ) continue;

                // A service can have several expressions; each is kept as its own bean, in the
                // order the rows arrive.
                List<ServExcptExprBean> hasFilterExpr = ntyFilter.get(servNo);
                if(hasFilterExpr!=null){
                    hasFilterExpr.add(seb);
                }else{
                    hasFilterExpr = new ArrayList<>();
                    hasFilterExpr.add(seb);
                    ntyFilter.put(servNo, hasFilterExpr);
                }
            }

            // Subscribers are loaded here, inside the same try block. A failure is therefore
            // logged and rethrown, so the rule run is marked failed.
            getSubcributeUsers(loggingConn, allExprRefIdSet);

        }catch(Exception e){
            DSGCLogger.error("DSGC_LOGGING", e, "my notification|ServExcptNty: raise error in select the service filters!");
            throw new RuntimeException(e);
        }finally{
            DSUtils.close(res);
            DSUtils.close(queryPs);
        }
    }

    /**
     * Fills ruleSubscributeUsers with a map from expression id to its subscribed users. The query
     * is skipped when there are no ids. A user listed twice for the same expression is stored
     * once, because the values are sets. Errors propagate to the caller, which logs and rethrows
     * them.
     */
    private void getSubcributeUsers(Connection loggingConn, Set<String> exprRefIdSet) throws Exception {
        PreparedStatement getUserPs = null;
        ResultSet getUserRes = null;
        try{
            if (!exprRefIdSet.isEmpty()){
                getUserPs = ServExceptionDBUtils.getSERuleSubscributeUsers(loggingConn, exprRefIdSet);
                getUserRes = getUserPs.executeQuery();
                while (getUserRes.next()){
                    String userId = getUserRes.getString("SCB_USER");
                    String exprRefId = getUserRes.getString("MN_RULE");
                    Set<String> userSet = ruleSubscributeUsers.get(exprRefId);
                    if (userSet==null){
                        userSet = new HashSet<>();
                        userSet.add(userId);
                        ruleSubscributeUsers.put(exprRefId,userSet);
                    }else {
                        userSet.add(userId);
                    }
                }
            }
        }finally {
            DSUtils.close(getUserRes);
            DSUtils.close(getUserPs);
        }
    }

    /**
     * For each service that has both instances and filters, tests every instance against every
     * filter and collects, per user, the instances they should hear about. Example: an instance
     * matches filter A (level 3, users u1 and u2) and filter B (level 1, user u2). The counts for
     * A and B each rise by one, the instance's level ends at 1, and u1 and u2 each receive the
     * instance once.
     */
    private void doNtyFilter(Connection loggingConn) throws Exception {
        Set<String> servNoSet = excpts.keySet();
        Iterator<String> iters = servNoSet.iterator();
        while(iters.hasNext()){
            String servNo = iters.next();
            List<ServExcptExprBean> servFilter = ntyFilter.get(servNo);
            // Services with instances but no filter expressions are skipped entirely: they get no
            // counts and no notices.
            if(servFilter!=null){
                List<ServExceptionInstBean> sibList = excpts.get(servNo);
                Iterator<ServExceptionInstBean> sibIters = sibList.iterator();
                //<用户ID, 异常信息>
                Map<String, Set<ServExceptionInstBean>> userExcpts = new HashMap<>();
                while(sibIters.hasNext()){
                    ServExceptionInstBean sib = sibIters.next();
                    Iterator<ServExcptExprBean> filterIter = servFilter.iterator();
                    while(filterIter.hasNext()){
                        ServExcptExprBean filter = filterIter.next();
                        if(sib.doFilter(filter.getFilterExpr())){
                            // The count is kept per instance-and-filter pair, so one instance
                            // matching two filters counts toward both expressions.
                            addAlertCount(filter.getExprRefId());
                            // -1 marks a level not yet set; otherwise the smallest level among all
                            // matching filters is kept.
                            if(sib.getMnLevel()==-1 || sib.getMnLevel()>filter.getMnLevel()){
                                sib.setMnLevel(filter.getMnLevel());
                            }
                            Set<String> subUsers = ruleSubscributeUsers.get(filter.getExprRefId());
                            // a filter rule may have no subscribers
                            if (subUsers==null) continue;
                            Iterator<String> subUsersIter = subUsers.iterator();
                            while (subUsersIter.hasNext()){
                                String uid = subUsersIter.next();
                                // The set holds the same sib object, so an instance that reaches a
                                // user through two filters is stored only once.
                                Set<ServExceptionInstBean> excptSet = userExcpts.get(uid);
                                if (excptSet==null){
                                    excptSet = new HashSet<>();
                                    excptSet.add(sib);
                                    userExcpts.put(uid, excptSet);
                                }else {
                                    excptSet.add(sib);
                                }
                            }
                        }
                    }
                }
                // Called for every filtered service, even when no user matched; an empty map
                // produces no pushes.
                pushExcptNty(loggingConn, servNo,userExcpts);
            }
        }
    }

    /**
     * Increments the match count for an expression id, starting at 1 on its first match.
     */
    private void addAlertCount(String exprRefId) {
        Integer count = alertCount.get(exprRefId);
        if(count==null){
            alertCount.put(exprRefId, new Integer(1));
        }else{
            alertCount.put(exprRefId, new Integer(count.intValue()+1));
        }
    }

    /**
     * Splits one service's user map into one push call per user.
     */
    private void pushExcptNty(Connection loggingConn, String servNo, Map<String, Set<ServExceptionInstBean>> userExcptMap) {
        if (userExcptMap!=null){
            Iterator<Map.Entry<String, Set<ServExceptionInstBean>>> iters = userExcptMap.entrySet().iterator();
            while (iters.hasNext()){
                Map.Entry<String, Set<ServExceptionInstBean>> e = iters.next();
                pushExcptNty(loggingConn, servNo, e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Builds the notifications for one user and one service: one stored MyNtyBean row per instance
     * and one PushNtyBean summarising them all. Empty or null sets return early, so myNtyCount
     * equals the set size and the later count check always passes here.
     */
    private void pushExcptNty(Connection loggingConn, String servNo, String uid, Set<ServExceptionInstBean> excptSet) {
        if (excptSet==null || excptSet.isEmpty()) return;
        int maxMNLevel = 0;
        List<MyNtyBean> myNtyList = new ArrayList<>();
        int myNtyCount = 0;
        String mnTitle = null;
        String mnType = null;
        CommentsUtils cu = CommentsUtils.getCommentsInstance();
        String ntyTitle = cu.getComment("CKEY_MN_0003",null );
        String ntyShort = null;
        StringBuilder ntyTxt = new StringBuilder();
        // The detail JSON is built by appending each instance's JSON, with a comma before all but
        // the first. Three instances give {"details":[a,b,c]} once the closing brackets are added.
        StringBuilder ntyFormat = new StringBuilder("{\"details\":[");

        int ntyFormatDetailCount = 0;

        Map<String, String> cmm = new HashMap<>();
        // cmm supplies the placeholder values for the comment templates. Because each call covers
        // one service, excptCount and excptAllCount end up equal.
        cmm.put("ntyDate", CommonUtils.formatDateToStr(curDate,null));
        String servName = SvcInfoCacheHelper.getServName(servNo);
        cmm.put("servName", servName );
        cmm.put("servNo", servNo );
        cmm.put("excptCount", excptSet.size()+"");
        myNtyCount += excptSet.size();
        ntyTxt.append( cu.getComment("CKEY_MN_0004", cmm) );

        Iterator<ServExceptionInstBean> excptIters = excptSet.iterator();
        while(excptIters.hasNext()){
            ServExceptionInstBean sib = excptIters.next();
            if(ntyFormatDetailCount==0) {
                ntyFormat.append( sib.getJsonStrCnt(loggingConn) ) ;
            }else {
                ntyFormat.append(",");
                ntyFormat.append( sib.getJsonStrCnt(loggingConn) ) ;
            }
            ntyFormatDetailCount++;
            mnTitle = null;
            mnType = null;
            // Program exceptions get type SERV_EXCPT and template CKEY_MN_0001; all others get
            // SERV_RTNF and CKEY_MN_0002. Only the stored rows vary by type; the push always uses
            // SERV_EXCPT.
            if( sib.getIsProgramException() ){
                mnTitle = cu.getComment("CKEY_MN_0001", cmm );
                mnType = "SERV_EXCPT";
            }else{
                mnTitle = cu.getComment("CKEY_MN_0002", cmm );
                mnType = "SERV_RTNF";
            }
            // maxMNLevel keeps the smallest instance level, with 0 meaning not yet set. Levels 2,
            // 3 and 1 give 1. Every instance here reached this user through a matching filter, so
            // doNtyFilter has already set its level.
            if(maxMNLevel==0 || maxMNLevel>sib.getMnLevel()) maxMNLevel = sib.getMnLevel();
            MyNtyBean mnb = new MyNtyBean();
            mnb.setMnLevel(sib.getMnLevel());
            mnb.setMnTitle(mnTitle);
            mnb.setNtyUsser(uid);
            mnb.setMnType(mnType);
            mnb.setRefType("LOG_DTL_REF");
            mnb.setRefValue(sib.getTrackId());
            myNtyList.add(mnb);
        }

        cmm.put("excptAllCount", myNtyCount+"");
        ntyShort = cu.getComment("CKEY_MN_0005", cmm );
        ntyFormat.append("]}");

        // The stored notification rows are written first, then the single push for this user.
        MyNtyDBUtils.pushMyNotifications(loggingConn, myNtyList);

        if( myNtyCount>0 ) {
            List<PushNtyBean> pnbList = new ArrayList<>();
            PushNtyBean pnb = new PushNtyBean(uid, "SERV_EXCPT", ntyTitle, ntyShort);
            pnb.setCntText(ntyTxt.toString());
            pnb.setMnLevel(maxMNLevel);
            pnb.setCntFormat(ntyFormat.toString());
            pnbList.add(pnb);
            PushNtyUtils.pushNty(loggingConn, pnbList);
        }
    }

    /**
     * Writes each expression's match count in one batched statement, with the count as the first
     * parameter and the expression id as the second. Each count is also added to newAlertCount, so
     * counts A=3 and B=2 raise it by 5. The batch runs only if at least one entry was added, and
     * the statement is closed in every case.
     */
    private void updateRuleAlertCount(Connection loggingConn) throws Exception {
        PreparedStatement updPs=null;
        try{
            Iterator<Map.Entry<String, Integer>> iter = alertCount.entrySet().iterator();
            updPs = ServExceptionDBUtils.updateSEAlertCount(loggingConn);
            int i = 0;
            while(iter.hasNext()){
                Map.Entry<String, Integer> s = iter.next();
                newAlertCount += s.getValue().intValue();
                updPs.setInt(1,s.getValue().intValue());
                updPs.setString(2,s.getKey());
                updPs.addBatch();
                i++;
            }
            if(i>0) updPs.executeBatch();
        }finally{
            DSUtils.close(updPs);
        }
    }

    /**
     * A variant without filter matching: it sends every instance of every service to each given
     * user at getMyNtyLevel(). It builds one combined text and one detail list across all services
     * and pushes the same summary to each user.
     */
    @Deprecated
    private void pushExcptNty(Connection loggingConn, List<String> ntyUsers) {
        List<MyNtyBean> myNtyList = new ArrayList<>();
        int myNtyCount = 0;
        String mnTitle = null;
        String mnType = null;
        CommentsUtils cu = CommentsUtils.getCommentsInstance();
        String ntyTitle = cu.getComment("CKEY_MN_0003",null );
        String ntyShort = null;
        StringBuilder ntyTxt = new StringBuilder();
        StringBuilder ntyFormat = new StringBuilder("{\"details\":[");

        int ntyFormatDetailCount = 0;

        Iterator<String> keyIters = excpts.keySet().iterator();
        Map<String, String> cmm = new HashMap<>();
        cmm.put("ntyDate", CommonUtils.formatDateToStr(curDate,null));
        // cmm is reused across services: servName and servNo are overwritten on each pass, but
        // excptCount is overwritten only for non-empty lists.
        while(keyIters.hasNext()){
        	String servNo = keyIters.next();
        	String servName = SvcInfoCacheHelper.getServName(servNo);
        	List<ServExceptionInstBean> excptList = excpts.get(servNo);
        	cmm.put("servName", servName );
            cmm.put("servNo", servNo );
        	if(excptList.size()>0){
            	cmm.put("excptCount", excptList.size()+"");
            	myNtyCount += excptList.size();
                ntyTxt.append( cu.getComment("CKEY_MN_0004", cmm) );
                Iterator<ServExceptionInstBean> excptIters = excptList.iterator();
                while(excptIters.hasNext()){
                    ServExceptionInstBean sib = excptIters.next();
                    if(ntyFormatDetailCount==0)
                        ntyFormat.append( sib.getJsonStrCnt(loggingConn) ) ;
                    else {
                        ntyFormat.append(",");
                        ntyFormat.append( sib.getJsonStrCnt(loggingConn) ) ;
                    }
                    ntyFormatDetailCount++;
                    mnTitle = null;
                    mnType = null;
                    if( sib.getIsProgramException() ){
                        mnTitle = cu.getComment("CKEY_MN_0001", cmm );
                        mnType = "SERV_EXCPT";
                    }else{
                        mnTitle = cu.getComment("CKEY_MN_0002", cmm );
                        mnType = "SERV_RTNF";
                    }
                    // One stored row is made per instance per user, so 4 instances and 3 users
                    // give 12 rows while myNtyCount counts 4.
                    Iterator<String> userIter = ntyUsers.iterator();
                    while(userIter.hasNext()){
                        MyNtyBean mnb = new MyNtyBean();
                        mnb.setMnLevel(getMyNtyLevel());
                        mnb.setMnTitle(mnTitle);
                        mnb.setNtyUsser(userIter.next());
                        mnb.setMnType(mnType);
                        mnb.setRefType("LOG_DTL_REF");
                        mnb.setRefValue(sib.getTrackId());
                        myNtyList.add(mnb);
                    }
                }
            }
        }

        cmm.put("excptAllCount", myNtyCount+"");
        ntyShort = cu.getComment("CKEY_MN_0005", cmm );
        ntyFormat.append("]");

        MyNtyDBUtils.pushMyNotifications(loggingConn, myNtyList);

        if( myNtyCount>0 ){
            List<PushNtyBean> pnbList = new ArrayList<>();
            Iterator<String> ntyUserIter = ntyUsers.iterator();
            while( ntyUserIter.hasNext() ){
                PushNtyBean pnb = new PushNtyBean(ntyUserIter.next(), "SERV_EXCPT", ntyTitle, ntyShort);
                pnb.setCntText(ntyTxt.toString());
                pnb.setMnLevel(getMyNtyLevel());
                pnb.setCntFormat(ntyFormat.toString());
                pnbList.add(pnb);
            }
            PushNtyUtils.pushNty(loggingConn, pnbList);
        }
    }

}
