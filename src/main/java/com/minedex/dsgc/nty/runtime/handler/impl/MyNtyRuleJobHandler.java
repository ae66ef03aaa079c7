/*
 * Runs one rule task on its own connection. initHander opens loggingConn with autocommit off, and
 * handerRun hands that connection to startMyNtyRule and then commits what that call wrote through
 * it.
 */
package com.minedex.dsgc.nty.runtime.handler.impl;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.mynty.MyNtyRuleEntity;

import java.sql.SQLException;

public class MyNtyRuleJobHandler extends ThreadHandler {

    public MyNtyRuleJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }

    @Override
    protected void initHander() {
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            // Autocommit is turned off so the rule's writes stay pending until the commit in
            // handerRun.
            loggingConn.setAutoCommit(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handerRun() {
        MyNtyRuleEntity task = (MyNtyRuleEntity)taskObj;
        // The commit follows whenever startMyNtyRule returns normally; this method never rolls
        // back.
        task.startMyNtyRule(loggingConn);
        try {
            loggingConn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
