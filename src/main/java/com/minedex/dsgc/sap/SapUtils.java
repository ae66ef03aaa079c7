/*
 * Static entry points that tie SapConfiguration rows in the database to SapClient connections.
 * They read stored settings, sync function names into the database, and validate new settings by
 * connecting and pinging before saving them. main is a manual check that lists the function
 * modules for the configuration named by the empty string.
 */
package com.minedex.dsgc.sap;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.sap.bean.SapConfiguration;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class SapUtils {

    public static void main(String[] args) {
        try {
            SapConfiguration cfg = SapConfiguration.loadFromDB("");
            SapClient client = SapClient.connect(cfg);

            List res = client.loadAllRfc();
            System.out.println("=====查询结果："+res.size());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static SapConfiguration getSapConnInfoByName(String connName) throws Exception{
        return SapConfiguration.loadFromDB(connName);
    }

    public static List<SapConfiguration> getSapConnList() throws Exception{
        List<SapConfiguration> lst = SapConfiguration.loadAllFromDB();
        return lst;
    }

    /**
     * Returns -2 when no configuration has that name, -1 when the shared 30-second throttle
     * blocked the sync, and otherwise the count from loadAllRfcToDB.
     */
    public static int syncRfcFromSap(String uid,String connName) throws Exception{
        SapConfiguration cfg = SapConfiguration.loadFromDB(connName);
        int count =0;
        if (cfg != null) {
            SapClient sapClient =SapClient.connect(cfg);
            count = sapClient.loadAllRfcToDB(uid);
        }else {
            count = -2;
        }

        return count;
    }

    /**
     * Returns a failure code unless the connection pings; a null config or a null name gives a
     * failure with no message.
     */
    public static RtnMsgBean vaildSapConnInfo(String loginUser,SapConfiguration sapCfg) {
        RtnMsgBean rmb = new RtnMsgBean();
        rmb.setRtnCodeFailed();
        SapClient sapClient = null;
        try {
            if (sapCfg != null && sapCfg.getConnName() != null) {

                // An id is needed to name the destination file. storeInDB assigns its own new id
                // if it ends up inserting a row.
                if (sapCfg.getConnId() == null || sapCfg.getConnId().trim().length() == 0) {
                    sapCfg.setConnId(UUID.randomUUID().toString());
                }

                sapClient = SapClient.connect(sapCfg);
                if (sapClient != null) {
                    if (sapClient.isAlive()) {
                        rmb.setRtnCodeSuccess();
                        try {
                            // A failed save is only printed, so the result still reports success.
                            sapCfg.storeInDB(loginUser);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            DSGCLogger.error("DSGC_SVCGEN", e, "连接失败！");
            rmb.setRtnCodeFailed();
            // The error detail is passed through splitSpecifyLengthStr with 1000 and returned as
            // Base64 of its UTF-8 bytes.
            String errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
            errorMsg = CommonUtils.splitSpecifyLengthStr(errorMsg, 1000);
            rmb.setRtnMsg(Base64.getEncoder().encodeToString(errorMsg.getBytes(Charset.forName("UTF-8"))));
        }

        return rmb;
    }

}
