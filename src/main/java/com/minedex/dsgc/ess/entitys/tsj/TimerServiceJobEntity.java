/*
 * Runs one scheduled job by calling a remote service for the window dessBeginTimeInMills to
 * dessEndTimeInMills under a fresh UUID. A reply of "S" means success; any other reply or
 * exception is stored as the job error message. Afterwards a row with that UUID, the window, the
 * job code and the elapsed milliseconds is inserted on its own connection. The returned result
 * depends only on the call, not on whether the insert succeeds.
 */
package com.minedex.dsgc.ess.entitys.tsj;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.client.ServiceCallClient;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.utils.DEssDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class TimerServiceJobEntity extends DEssJobEntity {
    @Override
    protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception {
        boolean res=false;
        long startTime=System.currentTimeMillis();
        // One UUID is passed to the service call and also written as column 1 of the log row, so
        // the two can be matched.
        String puid= UUID.randomUUID().toString();
        try{
            String callRes = ServiceCallClient
                    .callCdcService(puid, dessBeginTimeInMills,
                            dessEndTimeInMills, getSjobCode());
            // Only an exact "S" counts as success. A null or any other string becomes the error
            // message and the result stays false.
            if ("S".equals(callRes)) {
                res=true;
            } else {
                setSjobErrMsg(callRes);
                res= false;
            }
        }catch(Exception e){
            // Exceptions are not rethrown; the full stack detail is kept as the error text and the
            // job reports false.
            setSjobErrMsg(CommonUtils.getExceptionTrackDetailInfo(e));
            res= false;
        }
        // Cost is measured after the call, whether it succeeded or failed, so timeouts are logged
        // too.
        long exeCost=System.currentTimeMillis()-startTime;
        PreparedStatement insertPs = null;
        Connection insertConn = null;
        try {
            insertConn = DSUtils.getDSGCDBConnect();
            // Auto-commit is off, so the insert becomes visible only at the explicit commit below,
            // or is undone by the rollback in the catch block.
            insertConn.setAutoCommit(false);
            insertPs = DEssDBUtils
                    .getSchedulingJObSQLPreparedStatement(insertConn,
                            "SQL_INSERT_CKT");
            insertPs.setString(1, puid);
            insertPs.setTimestamp(2, new Timestamp(dessBeginTimeInMills));
            insertPs.setTimestamp(3, new Timestamp(dessEndTimeInMills));
            insertPs.setString(4, getSjobCode());
            insertPs.setLong(5, exeCost);
            insertPs.executeUpdate();
            insertConn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                insertConn.rollback();
            } catch (Exception f) {
                f.printStackTrace();
            }
        } finally {
            DSUtils.close(insertPs);
            DSUtils.close(insertConn);
        }
        // A failed log insert is only printed, so it never changes the outcome returned to the
        // caller.
        return res;
    }

    /**
     * Current source time comes from the service, looked up by the value of text attribute 1.
     */
    @Override
    protected long getSourRealCurrentTime() throws Exception {
         return ServiceCallClient.getSourDBTime(getTextAttribute1());
    }

}
