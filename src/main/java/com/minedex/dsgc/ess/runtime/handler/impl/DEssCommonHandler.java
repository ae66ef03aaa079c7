/*
 * Runs one scheduled ESS job inside a single manual-commit transaction. initHander must run before
 * handerRun: it opens the inherited loggingConn with auto-commit off and resolves the job entity
 * from the task key. handerRun then executes that entity on the same connection, committing on
 * true and rolling back on false.
 */
package com.minedex.dsgc.ess.runtime.handler.impl;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.entitys.DEssJobEntityFactory;

import java.sql.SQLException;

public class DEssCommonHandler extends ThreadHandler {

    public DEssCommonHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }

    private DEssJobEntity dessEntity = null;

    @Override
    protected void initHander() {
        loggingConn = DSUtils.getDSGCDBConnect();
        try {
            // With auto-commit off, the job's writes persist only when handerRun commits; if this
            // call fails, the trace is printed and setup continues.
            loggingConn.setAutoCommit(false);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // taskObj must be a DEssKeyBean, or this cast throws ClassCastException.
        DEssKeyBean dkb = (DEssKeyBean) taskObj;
        dessEntity = DEssJobEntityFactory.getSchedulingJobInstance(loggingConn,controllerCode, dkb);
        // A missing entity only logs a warning, and handerRun then skips the task.
        if(dessEntity==null){
            DSGCLogger.warning("DSGC_PROCESS",null,"The ESS Job "  + dkb.getSjobCode() +" which impl funcation was not found! try to remove it in the dsgc_ess_instance table.");

        }

    }

    @Override
    protected void handerRun() {
        try {
            if(dessEntity!=null){
                boolean res = dessEntity.executeEntity(loggingConn);
                if (res) {
                    loggingConn.commit();
                } else {
                    loggingConn.rollback();
                }
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

}
