/*
 * Controller for business-key jobs. It fetches a batch of task objects from BizKeyJobEntity and
 * wraps each one in a BizKeyJobHandler. Both overrides are hooks of ThreadController and hold no
 * state of their own beyond the inherited controllerCode.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.runtime.handler.BizKeyJobHandler;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.util.UUID;

public class BizKeyJobController extends ThreadController {

    public BizKeyJobController(String controllerCode) {
        super(controllerCode);
    }

    /**
     * Delegates the whole fetch to BizKeyJobEntity and passes the batch size through unchanged.
     * Unlike the update-job controllers, a limit of zero is not replaced with a default here.
     */
    @Override
    protected Object[] getTaskList(int batchLimit) {
        return BizKeyJobEntity.getBizKeyJobTask(batchLimit);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // Each handler gets its own random UUID, so no two handlers built by this controller share
        // that id.
        String threadUUID = UUID.randomUUID().toString();
        return new BizKeyJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }


    /**
     * Standalone entry point. It inserts three identical job rows over one DSGC connection, prints
     * any failure, and closes the connection in finally. It then starts a controller with code
     * "tst".
     */
    public static void main(String[] args) {
        Connection conn = DSUtils.getDSGCDBConnect();
        try {
            BizKeyJobEntity.insertBizKeyJob(conn, "servno", "trackid",
                    "plid", "plFlag", "plDataType", "storetype", "isCompress"
            );
            BizKeyJobEntity.insertBizKeyJob(conn, "servno", "trackid",
                    "plid", "plFlag", "plDataType", "storetype", "isCompress"
            );
            BizKeyJobEntity.insertBizKeyJob(conn, "servno", "trackid",
                    "plid", "plFlag", "plDataType", "storetype", "isCompress"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DSUtils.close(conn);
        }
        BizKeyJobController util = new BizKeyJobController("tst");
        util.start();
    }

}
