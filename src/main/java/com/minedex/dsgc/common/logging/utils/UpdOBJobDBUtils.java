/*
 * Builds JDBC prepared statements for a fixed set of SQL texts over the outbound job table, the
 * outbound log table and the instance log table, chosen by an integer code. The caller binds every
 * parameter, runs the statement and closes it. An unknown code returns null and does nothing with
 * the connection. The job rows use attribue1 as a state marker. The lock statement stamps a batch
 * of '2' rows with a caller-chosen value, the job query reads rows back by that value, and the
 * retry update puts a row back to '2'.
 */
package com.minedex.dsgc.common.logging.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdOBJobDBUtils {

    public static final int SQL_QUERY_INST_INFO = 1;//查询实例信息
    public static final int SQL_LOCK_OB_JOB = 29;//锁JOB
    public static final int SQL_QUERY_OB_JOB = 31;//从JOB表里面查询OUTBOUND JOB表信息
    /**
     * These codes are not contiguous; only codes tested in getSQLPreparedStatement produce a
     * statement, so a new constant needs a matching branch there.
     */
    public static final int SQL_QUERY_OBJOB_TASK = 22;
    public static final int SQL_DEL_OB_JOB = 23;
    public static final int SQL_UPD_OB_JOB = 24;

    public static final int SQL_UPD_OUTBOUND = 19;
    public static final int SQL_QUERY_OB_INFO = 40;
    public static final int SQL_UPD_OUTBOUND1 = 41;
    public static final int SQL_UPD_OUTBOUND2 = 42;
    public static final int SQL_UPD_OUTBOUND3 = 44;



    /**
     * Each call prepares a fresh statement on conn that the caller owns. The parameter counts and
     * order follow the placeholders in the chosen text.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        if(SQL_DEL_OB_JOB == sqlCode){
            sql = "delete from DSGC_LOG_OUTBOUND_JOB where job_id = ? ";
        }else if(SQL_UPD_OB_JOB == sqlCode){
            // Bumps the retry count and resets attribue1 to '2'. This makes the row a candidate
            // again for the lock statement while its count stays at 10 or less.
            sql = "update DSGC_LOG_OUTBOUND_JOB set JOB_RETRY_NUMBER = JOB_RETRY_NUMBER+1,attribue1 = '2' where job_id = ?";
        }else if(SQL_QUERY_OBJOB_TASK == sqlCode){
            // Parameter 1 is the inclusive retry ceiling and parameter 2 is an exclusive row
            // bound. The inner order by runs before rownum, so binding 11 returns the 10 lowest
            // job ids.
            sql = "select JOB_ID,ob_uuid,res_time,status,invoke_result,results," +
                    "res_body_lob,error_lob,job_retry_number,creation_date,ATTRIBUE1,ATTRIBUE2,ATTRIBUE3,ATTRIBUE4 " +
                    "from (select * from DSGC_LOG_OUTBOUND_JOB where JOB_RETRY_NUMBER <= ? and attribue1 = '1' order by JOB_ID asc) where rownum < ?";
        }else if(SQL_LOCK_OB_JOB == sqlCode){
            // Parameter 1 is the new attribue1 value and parameter 2 is an inclusive row cap, so
            // binding 5 claims at most the 5 lowest '2' job ids. The retry ceiling is fixed at 10
            // here.
            sql = "update DSGC_LOG_OUTBOUND_JOB set attribue1 = ? where job_id in (select s.job_id from (select t.job_id from DSGC_LOG_OUTBOUND_JOB t where t.attribue1 = '2' and JOB_RETRY_NUMBER <= 10 order by t.job_id asc) s where rownum  <= ?)";
        }else if(SQL_QUERY_OB_JOB == sqlCode){
            sql = "select JOB_ID,ob_uuid,RES_TIME,STATUS,INVOKE_RESULT,RESULTS,RES_BODY_LOB,ERROR_LOB,ATTRIBUE2,ATTRIBUE3,RES_MSG_SIZE,SERV_NO,TRACK_ID " +
                    "from DSGC_LOG_OUTBOUND_JOB where attribue1 = ? ";
        }else if(SQL_UPD_OUTBOUND == sqlCode){
            // Ten parameters: res_time, status, invoke_result, results, res_body_lob, error_lob,
            // RES_MSG_SIZE, two creation-date bounds and ob_uuid. SET expressions read the row's
            // old status, so a row already at '1' keeps its status, results and bodies, while
            // res_time, error_lob and size are always written.
            sql = "update DSGC_LOG_OUTBOUND set res_time=?,status=decode(status,'1',status,?),invoke_result=decode(status,'1',invoke_result,?)," +
                    "results=decode(status,'1',results,?),res_body_lob =decode(status,'1',res_body_lob,?),error_lob=?,LAST_UPDATE_DATE = sysdate," +
                    "RES_MSG_SIZE = ? where CREATION_DATE >= ? and CREATION_DATE <=? and ob_uuid = ?";
        }else if(SQL_UPD_OUTBOUND1 == sqlCode){
            // Fourteen parameters. This is the ten-parameter update plus token, which is replaced
            // only while the stored token is 'N/A', and then SERV_NO, SERV_NAME and REQ_FROM
            // before the date bounds and ob_uuid.
            sql = "update DSGC_LOG_OUTBOUND set res_time=?,status=decode(status,'1',status,?),invoke_result=decode(status,'1',invoke_result,?)," +
                    "results=decode(status,'1',results,?),res_body_lob =decode(status,'1',res_body_lob,?),error_lob=?,LAST_UPDATE_DATE = sysdate," +
                    "RES_MSG_SIZE = ?,token = decode(token,'N/A',?,token),SERV_NO = ?,SERV_NAME = ?,REQ_FROM = ? where CREATION_DATE >= ? and CREATION_DATE <=? and ob_uuid = ?";
        }else if(SQL_UPD_OUTBOUND2 == sqlCode){
            // Fifteen parameters. Request and response bodies and the request header are nulled
            // whatever the status, and pl_compress and pl_store_type are bound as parameters 5 and
            // 6, ahead of error_lob.
            sql = "update DSGC_LOG_OUTBOUND set res_time=?,status=decode(status,'1',status,?),invoke_result=decode(status,'1',invoke_result,?)," +
                    "results=decode(status,'1',results,?),res_body_lob =null,req_body_lob=null,req_header_lob=null,pl_compress=?, pl_store_type=? ,error_lob=?,LAST_UPDATE_DATE = sysdate," +
                    "RES_MSG_SIZE = ?,token = decode(token,'N/A',?,token),SERV_NO = ?,SERV_NAME = ?,REQ_FROM = ? where CREATION_DATE >= ? and CREATION_DATE <=? and ob_uuid = ? ";
        }
        else if(SQL_UPD_OUTBOUND3 == sqlCode){
            // Sixteen parameters. This matches the fourteen-parameter update but keeps
            // res_body_lob under status '1', and binds pl_compress and pl_store_type as 12 and 13.
            sql = "update DSGC_LOG_OUTBOUND set res_time=?,status=decode(status,'1',status,?),invoke_result=decode(status,'1',invoke_result,?)," +
                    "results=decode(status,'1',results,?),res_body_lob =decode(status,'1',res_body_lob,?),error_lob=?,LAST_UPDATE_DATE = sysdate," +
                    "RES_MSG_SIZE = ?,token = decode(token,'N/A',?,token),SERV_NO = ?,SERV_NAME = ?,REQ_FROM = ?,pl_compress=?, pl_store_type=? where CREATION_DATE >= ? and CREATION_DATE <=? and ob_uuid = ? ";
        }
        else if(SQL_QUERY_INST_INFO == sqlCode){
            // Reads the columns the extended updates write, keyed by track_id within a
            // creation-date window.
            sql = "select SERV_NO,SERV_NAME, REQ_FROM,TOKEN,PL_COMPRESS,PL_STORE_TYPE from dsgc_log_instance  where creation_date >= ? and " +
                    "creation_date <= ? and track_id = ?";
        }else if(SQL_QUERY_OB_INFO == sqlCode){
            sql = "select REQ_BODY_LOB,REQ_HEADER_LOB from dsgc_log_outbound  where creation_date >= ? and creation_date <= ? and OB_UUID = ?";
        }else{
            return null;
        }
        if(ps == null){
            ps = conn.prepareStatement(sql);
        }
        return ps;
    }
}
