/*
 * Sends one claimed notification job inside a single transaction. initHander opens loggingConn
 * with autocommit off. handerRun calls exeSendNty with that connection and commits when it returns
 * true or rolls back when it returns false.
 */
package com.minedex.dsgc.nty.runtime.handler.impl;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.SendNtyJobEntity;

import java.sql.SQLException;

public class SendNtyJobHandler extends ThreadHandler {

    public SendNtyJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }

    @Override
    protected void initHander() {
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            loggingConn.setAutoCommit(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handerRun() {
        SendNtyJobEntity oe = (SendNtyJobEntity)taskObj;
        try {
            // The boolean result decides the fate of every write exeSendNty made through
            // loggingConn, so those writes all stand or all fall together.
            boolean res = oe.exeSendNty(loggingConn);
            if (res){
                loggingConn.commit();
            }else {
                loggingConn.rollback();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
