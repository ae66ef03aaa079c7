/*
 * Picks the job subclass for a claimed key and loads its row, returning null when no subclass
 * matches or loading fails.
 */
package com.minedex.dsgc.ess.entitys;

import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.entitys.ar.AutoRetryEntity;
import com.minedex.dsgc.ess.entitys.meta.MetaSyncEntity;
import com.minedex.dsgc.ess.entitys.rpt.APIRptGatherJobEntity;
import com.minedex.dsgc.ess.entitys.rpt.ServRptGatherJobEntity;
import com.minedex.dsgc.ess.entitys.rpt.SysRptGatherJobEntity;
import com.minedex.dsgc.ess.entitys.tsj.TimerServiceJobEntity;

import java.sql.Connection;

public class DEssJobEntityFactory {

    /**
     * dkb must not be null, since its group and id are read.
     */
    public static DEssJobEntity getSchedulingJobInstance(Connection loggingConn, String controllerCode, DEssKeyBean dkb){
        DEssJobEntity res = null;
        boolean loadResult = false;
        // The controller code is checked before any group, so under TC_ESS_TIMER_SERVICE every job
        // becomes a timer-service job whatever its group. All other cases branch on the job group.
        if ("TC_ESS_TIMER_SERVICE".equals(controllerCode)) {
            res = new TimerServiceJobEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        } else if ("SERVICE_REPORT".equals(dkb.getSjobGroup())) {
            res = new ServRptGatherJobEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        } else if ("SYSTEM_REPORT".equals(dkb.getSjobGroup())) {
            res = new SysRptGatherJobEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        } else if ("API_REPORT".equals(dkb.getSjobGroup())) {
            res = new APIRptGatherJobEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        } else if ("AUTO_RETRY".equals(dkb.getSjobGroup())) {
            res = new AutoRetryEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        } else if ("META_SYNC".equals(dkb.getSjobGroup())) {
            res = new MetaSyncEntity();
            loadResult = res.loadEntityContent(loggingConn, dkb.getSjobId());
        }
        // loadResult stays false when no group matches, so an unknown group and a failed load both
        // return null.
        if (!loadResult) {
            res = null;
        }

        return res;
    }
}
