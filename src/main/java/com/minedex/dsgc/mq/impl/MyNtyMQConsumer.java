/*
 * Background consumer for the in-memory "MY_NTY_QUEUE". Each call to onMessageImpl takes one
 * queued item. If the item is an OBJobEntity, it loads that service's warning rules and checks
 * each complete rule against the job's error id. For every rule that asks for error alerts it
 * calls pushNtyMsg. That method fills a placeholder map with the current time and service details
 * and resolves message templates through CommentsUtils.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.MyNtyCacheHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommentsUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;
import com.minedex.dsgc.ystar.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNtyMQConsumer extends MQConsumer  {

    public MyNtyMQConsumer(String consumerId, String ctlrCode){
        super(consumerId, ctlrCode);
    }

    @Override
    protected boolean onMessageImpl() throws  Exception{
        // Items that are not OBJobEntity are dequeued and dropped without processing.
        Object resObj = MemQueueServer.dequeue("MY_NTY_QUEUE");
        if(resObj != null){
            try {
                if(resObj instanceof OBJobEntity){

                    OBJobEntity je = (OBJobEntity)resObj;
                    executeMyNty(je);

                }

            } catch(Exception e){
                e.printStackTrace();
                MemQueueServer.forceEnqueue("MY_NTY_QUEUE", resObj);

            }
        } else {

            // With nothing queued, waits up to 500 ms on the inherited lock so the polling loop
            // does not spin; a notify on the same lock ends the wait early.
            synchronized(lockObj){
                lockObj.wait(500);
            }

        }

        // Returns true on every path that does not throw, including the empty-queue path.
        return true;
    }


    private void executeMyNty(OBJobEntity je) throws Exception{

        String svcNo = je.getServNO();
        String status = je.getStatus();
        String errId = je.getErrorLob(); //日志ID

        // Jobs without a service number match no rules and are skipped entirely.
        if( StringUtil.isNotBlack(svcNo)){

            List<Map<String, String>> ruleCfgList = MyNtyCacheHelper.getSvcWarringRuleCfg(svcNo);
            if(ruleCfgList.size() > 0) {
                for (Map<String, String> ruleCfgMap : ruleCfgList) {
                    Object ruleNameObj = ruleCfgMap.get("RULE_NAME");
                    Object userIdObj = ruleCfgMap.get("USER_ID");
                    Object errorFailObj = ruleCfgMap.get("ERROR_FAIL");
                    Object bizFailObj = ruleCfgMap.get("BIZ_FAIL");

                    // Rule rows missing any of the four columns are skipped silently.
                    if (ruleNameObj != null && userIdObj != null && errorFailObj != null && bizFailObj != null) {
                        String ruleName = String.valueOf(ruleNameObj);
                        String userId = String.valueOf(userIdObj);
                        String errorFail = String.valueOf(errorFailObj);
                        String bizFail = String.valueOf(bizFailObj);

                        // Error alerts need ERROR_FAIL "Y" and an error id other than "0"; e.g.
                        // ERROR_FAIL "Y" with id "0" falls through to the BIZ_FAIL check. Each
                        // matching rule triggers its own pushNtyMsg call.
                        if( "Y".equals(errorFail) && !"0".equals(errId)){
                            //通知错误信息
                            pushNtyMsg(svcNo);
                        } else if( "Y".equals(bizFail) && "0".equals(status)){

                        } else {
                            DSGCLogger.info("DSGC_MULE_LOGGING", null, "无需处理！");
                        }
                    }
                }
            }


        }

    }


    private void pushNtyMsg(String svcNo){
        List<String> userList = new ArrayList<>();
        int myNtyCount = 0;

            // 获取通知消息格式
            CommentsUtils cu = CommentsUtils.getCommentsInstance();

            // The CKEY_MN_0003 template is resolved with no placeholder values.
            String ntyFormat = cu.getComment("CKEY_MN_0003", null);
            String ntyShort = null;

            StringBuilder sb = new StringBuilder();
            StringBuilder ntyFormatDetailSb = new StringBuilder(
                    "{\"details\":["
            );


            int ntyFormatDetailCount = 0;
            //动态值map
            Map<String, String> cmm = new HashMap<>();
            // Current time formatted by CommonUtils with a null pattern argument.
            cmm.put("ntyDate", CommonUtils.formatDateToStr(new Timestamp(new Date().getTime()), null));
            String servName = SvcInfoCacheHelper.getServName(svcNo);
            cmm.put("servName", servName);
            cmm.put("servNo", svcNo);
            // excptCount is fixed at "1", and excptAllCount comes from myNtyCount, which is still
            // 0 here, so it renders as "0".
            cmm.put("excptCount", "1");
            cmm.put("excptAllCount", myNtyCount + "");
            // Fills the CKEY_MN_0005 short-message template from the placeholder map above.
            ntyShort = cu.getComment("CKEY_MN_0005", cmm);

            // Closes the JSON details array; with no entries appended the builder holds
            // {"details":[]}.
            ntyFormatDetailSb.append("]}");
    }


    private void updateRuleAlertCount(Connection loggingConn) throws  Exception{
        PreparedStatement updPs = null;
    }

    @Override
    protected void closeConsumer() {

    }
}
