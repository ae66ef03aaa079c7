/*
 * Maps the non-contiguous integer codes declared at the top to SQL that updates log instances from
 * queued instance jobs and that claims, retries, reads and removes those jobs, and prepares it on
 * the given connection. Unknown codes return null, and each call prepares a fresh statement that
 * the caller must close.
 */
package com.minedex.dsgc.common.logging.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdInstJobDBUtils {

    /**
     * The codes are neither contiguous nor in declaration order (15, 25 to 28, 30, 32, 33); any
     * other number yields null.
     */
    public static final int    SQL_DEL_INST_JOB       = 25;
    public static final int    SQL_UPD_INST_JOB       = 26;
    public static final int    SQL_UPDATE_INST        = 15;
    public static final int    SQL_UPDATE_INST1       = 27;
    public static final int    SQL_LOCK_INST_JOB      = 28;
    public static final int    SQL_QUERY_INST_JOB     = 30;
    public static final int    SQL_UPDATE_INST2       = 32;
    public static final int    SQL_UPDATE_INST3       = 33;
    
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        
        if(SQL_UPDATE_INST == sqlCode) 
        {
            // 17 parameters. END_TIME only fills a null. INST_STATUS takes the 2nd, 3rd or 4th
            // value when the current status is null, '2' or '3', and stays otherwise. RES_TIME
            // changes only when RUN_TIMES is 1. MSG_SIZE keeps the larger of itself and parameters
            // 6 and 7, so the same size is bound twice. Parameters 14 and 15 bound CREATION_DATE,
            // 16 is track_id and 17 is run_times.
            sql="update dsgc_log_instance set END_TIME = NVL(END_TIME,?),"+
            "INST_STATUS=DECODE(INST_STATUS,null,?,'2',?,'3',?,INST_STATUS),"+
            "RES_TIME=DECODE(RUN_TIMES,1,?,RES_TIME),MSG_SIZE=(case when MSG_SIZE<? then ? else MSG_SIZE end),OB_LOB=?,INVOKE_RESULT=?,RESULTS=?," +
            "RES_MSG_SIZE=?,biz_key2=?,msg_num1=?,LAST_UPDATE_DATE = sysdate where CREATION_DATE >= ? and CREATION_DATE <= ? and track_id = ? and run_times =?";
        }
        else if(SQL_UPDATE_INST1 == sqlCode)
        {
            // Same as SQL_UPDATE_INST plus four business-status parameters after RESULTS, so 21 in
            // all: RES_MSG_SIZE moves to 15, the date window to 18 and 19, track_id to 20 and
            // run_times to 21.
            sql="update dsgc_log_instance set END_TIME = NVL(END_TIME,?),"+
            "INST_STATUS=DECODE(INST_STATUS,null,?,'2',?,'3',?,INST_STATUS),"+
            "RES_TIME=DECODE(RUN_TIMES,1,?,RES_TIME),MSG_SIZE=(case when MSG_SIZE<? then ? else MSG_SIZE end),OB_LOB=?,INVOKE_RESULT=?,RESULTS=?," +
            "BIZ_STATUS=LOG_OSB_UPD_PKG.get_biz_status(BIZ_STATUS_DTL,?,?),BIZ_STATUS_DTL=LOG_OSB_UPD_PKG.get_biz_dtl(BIZ_STATUS_DTL,?,?),"+
            "RES_MSG_SIZE=?,biz_key2=?,msg_num1=?,LAST_UPDATE_DATE = sysdate where CREATION_DATE >= ? and CREATION_DATE <= ? and track_id = ? and run_times =?";
        }
        else if(SQL_UPDATE_INST2 == sqlCode)
        {  
            // Binding '0' first forces status '0'; any other value leaves INST_STATUS alone. 11
            // parameters: the flag, two size values, four business-status values, window start and
            // end, track_id and run_times.
            sql="update dsgc_log_instance set INST_STATUS=DECODE(?,'0','0',INST_STATUS),"+
            "MSG_SIZE=(case when MSG_SIZE<? then ? else MSG_SIZE end)," +
            "BIZ_STATUS=LOG_OSB_UPD_PKG.get_biz_status(BIZ_STATUS_DTL,?,?),BIZ_STATUS_DTL=LOG_OSB_UPD_PKG.get_biz_dtl(BIZ_STATUS_DTL,?,?),"+
            "LAST_UPDATE_DATE = sysdate where CREATION_DATE >= ? and CREATION_DATE <= ? and track_id = ? and run_times =?";
        }
        else if(SQL_UPDATE_INST3 == sqlCode)
        {  
            // The reverse of SQL_UPDATE_INST2: a current status '0' is kept and anything else
            // takes the bound value; same 11-parameter order.
            sql="update dsgc_log_instance set INST_STATUS=DECODE(INST_STATUS,'0','0',?)," +
            "MSG_SIZE=(case when MSG_SIZE<? then ? else MSG_SIZE end)," +
            "BIZ_STATUS=LOG_OSB_UPD_PKG.get_biz_status(BIZ_STATUS_DTL,?,?),BIZ_STATUS_DTL=LOG_OSB_UPD_PKG.get_biz_dtl(BIZ_STATUS_DTL,?,?),"+
            "LAST_UPDATE_DATE = sysdate where CREATION_DATE >= ? and CREATION_DATE <= ? and track_id = ? and run_times =?";
        }
        else if(SQL_DEL_INST_JOB == sqlCode)
        {
            sql="delete from dsgc_log_instance_JOB where job_id = ? ";
        }
        else if(SQL_UPD_INST_JOB == sqlCode)
        {
            // Counts a retry and sets attribue1 back to '2', which makes the job eligible for
            // SQL_LOCK_INST_JOB again until JOB_RETRY_NUMBER passes 10.
            sql="update dsgc_log_instance_JOB set JOB_RETRY_NUMBER = JOB_RETRY_NUMBER+1,attribue1 = '2' where job_id = ?";
        }
        else if(SQL_LOCK_INST_JOB == sqlCode)
        {
            // Claims up to the bound number of jobs (rownum <= ?, so binding 10 claims up to 10)
            // in job_id order by overwriting attribue1 with the bound claim value;
            // SQL_QUERY_INST_JOB then reads them back by that same value.
            sql="update dsgc_log_instance_JOB set attribue1 = ? where job_id in (select s.job_id from (select t.job_id from dsgc_log_instance_JOB t where t.attribue1 = '2' and JOB_RETRY_NUMBER <= 10" +
                                  " order by t.job_id asc) s where rownum  <= ?)";
        }
        else if(SQL_QUERY_INST_JOB == sqlCode)
        {
            sql="select JOB_ID,TRACK_ID,RUN_TIMES,INST_STATUS,BIZ_STATUS_DTL,END_TIME,OB_LOB,RESULTS,INVOKE_RESULT,res_time,ATTRIBUE2,ATTRIBUE3,MSG_SIZE,BIZ_KEY2,MSG_NUM1 from dsgc_log_instance_JOB where attribue1 = ? ";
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
