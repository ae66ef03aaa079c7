/*
 * Maps the integer codes declared at the top to SQL text for the retry-job flow and prepares it on
 * the given connection. An unknown code returns null, and each call prepares a new statement that
 * the caller must close.
 */
package com.minedex.dsgc.common.logging.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RetryJobDBUtils {

    /**
     * getSQLPreparedStatement matches codes by value, so every code must stay distinct.
     */
    public static final int    SQL_GET_RETRY_LIST          = 0;
    public static final int    SQL_GET_RETRY_CHANGE_STATUS = 1;
    public static final int    SQL_LOCK_RETRY_JOB          = 2;
    public static final int    SQL_UPD_RETRY_INST          = 3;
    public static final int    SQL_UPD_RETRY_JOB           = 4;
    public static final int    SQL_RETRY_JOB_GETRETRYINFO  = 5;
    public static final int    SQL_RETRY_JOB_GETPLHEADERINFO = 6;
    public static final int    SQL_RETRY_JOB_GETPLBODYINFO = 7;
    public static final int    SQL_RETRY_JOB_GETSERVICEINFO= 8;
    
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        
        // Claims waiting ('W') jobs, oldest first, by stamping them with a controller id. Because
        // the filter is rownum < ?, binding 11 claims at most 10 rows. Bind order: controller id,
        // new status, limit.
        if(SQL_LOCK_RETRY_JOB == sqlCode) //批量锁定
        {
            sql="update DSGC_SERV_RETRY_JOB set cur_ctrl_id = ?,start_time=sysdate,status = ? " +
                  "where job_id in (select s.job_id from (select t.job_id from DSGC_SERV_RETRY_JOB t where t.status = 'W' " +
                                   "order by t.creation_date asc) s where rownum  < ?)";
        }
        else if(SQL_GET_RETRY_LIST == sqlCode)
        {
            // Reads back the jobs carrying the controller id stamped by the lock statement, so it
            // must run after that update.
            sql="select t.JOB_ID, t.TRACK_ID, t.RETRY_SYSTEM from DSGC_SERV_RETRY_JOB t where cur_ctrl_id = ?";

        }
        else if(SQL_UPD_RETRY_INST == sqlCode)
        {
            // Marks an instance '3' and counts one more run, but only while its status is still
            // '0' or '1'.
            sql="update DSGC_LOG_INSTANCE set INST_STATUS='3',RUN_TIMES=RUN_TIMES+1 where TRACK_ID=? and (INST_STATUS ='0' or INST_STATUS='1')";  
        }
        else if(SQL_UPD_RETRY_JOB == sqlCode)
        {
            // Bind order: status, error message, request, response, job id; end and update times
            // come from the database clock.
            sql="update DSGC_SERV_RETRY_JOB  set status =?,end_time=sysdate,error_msg=?,req_content=?,res_content=?,last_update_date=sysdate where job_id = ? ";
        }
        else if(SQL_GET_RETRY_CHANGE_STATUS == sqlCode)
        {
            sql="update dsgc_log_retry_job t set t.status =? where t.job_id = ? ";
        }
        else if(SQL_RETRY_JOB_GETRETRYINFO == sqlCode)
        {
            sql="select * from dsgc_log_instance t where t.track_id = ? ";
        }
        else if(SQL_RETRY_JOB_GETPLHEADERINFO == sqlCode)
        {
            sql="select t.payload_data payload_data from dsgc_log_header_payload t where t.track_id = ? and t.pl_id = ?";
        }
        else if(SQL_RETRY_JOB_GETPLBODYINFO == sqlCode)
        {
            sql="select t.payload_data payload_data from dsgc_log_body_payload t where t.track_id = ? and t.pl_id = ?";
        }
        else if(SQL_RETRY_JOB_GETSERVICEINFO == sqlCode)
        {
            sql="select * from dsgc_services t where t.serv_no = ?";
        }
        else 
        {
            return null;
        }
        if(ps == null)
            ps = conn.prepareStatement(sql);
        return ps;    
    }

}
