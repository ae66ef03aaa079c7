/*
 * Runs the timer-service ESS job in one manual-commit transaction. initHander opens the inherited
 * loggingConn with auto-commit off and builds the job entity from the task key. handerRun then
 * executes it on that connection, committing on true and rolling back on false.
 */
package com.minedex.dsgc.ess.runtime.handler.impl;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.entitys.DEssJobEntityFactory;

import java.sql.SQLException;

public class TimerServiceEssHandler extends ThreadHandler{

    public TimerServiceEssHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }


    private DEssJobEntity dessEntity = null;

    @Override
    protected void initHander() {
        loggingConn = DSUtils.getDSGCDBConnect();
        try {
            loggingConn.setAutoCommit(false);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        DEssKeyBean dkb = (DEssKeyBean) taskObj;
        // handerRun calls this entity directly, so the lookup is expected to return non-null.
        dessEntity = DEssJobEntityFactory.getSchedulingJobInstance(loggingConn,controllerCode, dkb);

    }

    @Override
    protected void handerRun() {
        try {
            boolean res = dessEntity.executeEntity(loggingConn);
            if (res) {
                loggingConn.commit();
            } else {
                loggingConn.rollback();
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }


}
