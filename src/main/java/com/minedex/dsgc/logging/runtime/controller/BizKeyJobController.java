/*
 * Runs business-key resolver jobs: each batch of tasks comes from BizKeyJobEntity, and each task
 * gets its own BizKeyJobHandler, while cleanRemainedTask does nothing. The main method inserts
 * three identical job rows through a DSGC connection, closes it, and then starts a controller
 * under the code "tst".
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.runtime.handler.BizKeyJobHandler;

import java.sql.Connection;
import java.util.UUID;

public class BizKeyJobController extends ThreadController {

    public BizKeyJobController(String controllerCode) {
        super(controllerCode);
    }


    @Override
    protected Object[] getTaskList(int batchLimit) {
        return BizKeyJobEntity.getBizKeyJobTask(batchLimit);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // A new random UUID gives each handler its own identifier.
        String threadUUID= UUID.randomUUID().toString();
        return new BizKeyJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }

    @Override
    public void cleanRemainedTask() {
        return;
    }



    public static void main(String[] args) {
        Connection conn  = DSUtils.getDSGCDBConnect();
        try {
            BizKeyJobEntity.insertBizKeyJob(conn,"servno","trackid","plid","plFlag","plDataType","storetype","isCompress");
            BizKeyJobEntity.insertBizKeyJob(conn,"servno","trackid","plid","plFlag","plDataType","storetype","isCompress");
            BizKeyJobEntity.insertBizKeyJob(conn,"servno","trackid","plid","plFlag","plDataType","storetype","isCompress");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The connection is closed in finally, so it is released even when an insert fails,
            // and the controller starts either way.
            DSUtils.close(conn);
        }
        new BizKeyJobController("tst").start();


    }
}
