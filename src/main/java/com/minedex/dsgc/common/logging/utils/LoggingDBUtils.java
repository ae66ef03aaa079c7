/*
 * Maps integer codes to Oracle SQL statements for report messages, processing flags, instance,
 * outbound, job and error logs, the email queue and notice properties, and prepares them on a
 * connection the caller supplies. The caller binds parameters, executes and closes each returned
 * statement, and owns commit and rollback. The two code groups reuse the numbers 1–6 for different
 * statements, so a code only has meaning together with the method it is passed to. The class also
 * builds one outbound update as literal SQL, turns ad-hoc query rows into maps, and reads a
 * checkpoint time.
 */
package com.minedex.dsgc.common.logging.utils;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoggingDBUtils {
	/**
	 * Codes for getSQLPreparedStatement, which picks a statement by equality, so each value in
	 * this group must stay distinct from the others.
	 */
	public final static int SQL_GET_MSG_ID_LIST = 1;
	
	public final static int SQL_GET_RPT_ATTRIBUTE = 2;
	public final static int SQL_GET_RTP_DATA = 3;
	
	public final static int SQL_BAK_ATTRIBUTE = 4;
	public final static int SQL_BAK_DATA = 5;
	
	public final static int SQL_BAK_ORACLE_DATA = 6;
	
	public final static int SQL_DEL_ATTRIBUTE = 7;
	public final static int SQL_DEL_DATA = 8;
	
	public final static int SQL_INST_INSERT = 9;
	public final static int SQL_GET_DB_LOCK = 10;
	
	public final static int SQL_ADD_PROCESS_FLG = 11;
	public final static int SQL_DEL_PROCESS_FLG = 12;
	public final static int SQL_DEL_PROCESS_FLG1 = 33;
	
	public final static int SQL_SELECT_INST = 16;
	
	public final static int SQL_INSERT_OUTBOUND = 17;
	
    public final static int SQL_INSERT_ERROR = 18;
    public final static int SQL_INT_OB_JOB = 20;
    public final static int SQL_INT_INSTANCE_JOB = 21;
	
	
	/**
	 * 1-based JDBC column and parameter indexes for the SQL_GET_RPT_ATTRIBUTE select and the 18
	 * SQL_BAK_ATTRIBUTE placeholders, which both list MSG_GUID through ERROR_DETAILS in this exact
	 * order.
	 */
	public final static int MESSAGE_ID = 1;
	public final static int DB_TIMESTAMP = 2;
	public final static int LOCALHOST_TIMESTAMP = 3;
	public final static int HOST_NAME = 4;
	public final static int STATE = 5;
	public final static int NODE = 6;
	public final static int PIPELINE_NAME = 7;
	public final static int STAGE_NAME = 8;
	public final static int INBOUND_SERVICE_NAME = 9;
	public final static int INBOUND_SERVICE_URI = 10;
	public final static int INBOUND_OPERATION = 11;
	public final static int OUTBOUND_SERVICE_NAME = 12;
	public final static int OUTBOUND_SERVICE_URI = 13;
	public final static int OUTBOUND_OPERATION = 14;
	public final static int MSG_LABELS = 15;
	public final static int ERROR_CODE = 16;
	public final static int ERROR_REASON = 17;
	public final static int ERROR_DETAILS = 18;

	/**
	 * Column indexes in the SQL_GET_RTP_DATA select, where MSG_GUID is 1 and DATA_VALUE is 4; in
	 * SQL_BAK_DATA only indexes 2 and 3 are placeholders, because DATA_VALUE is written as
	 * EMPTY_BLOB().
	 */
	public final static int MSG_DATA_TYPE = 2;
	public final static int MSG_DATA_ENCODING = 3;
	public final static int MSG_DATA_VALUE = 4;

	/**
	 * Codes for getEmailJObSQLPreparedStatement only; they overlap the values of the codes above.
	 */
	public final static int SQL_LOCK_EMAILJOB = 1;
	public final static int SQL_UPDATE_EMAIL_PROCESS_FLG = 2;
	public final static int SQL_UPDATE_GET_EMAIL_INFO = 3;
	public final static int SQL_GET_ERROR_LIST = 4;
	public final static int SQL_UPDATE_ERROR_STATUS = 5;
	public final static int SQL_GET_NOTICE_URL = 6;

	public static void main(String[] args) {
		DSUtils.getSoaInfraDBConnect();
	}
	/**
	 * 获取当前日志库数据表
	 * @throws SQLException
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException{
		// ps stays null in every branch except the error-payload insert, which needs generated
		// keys; the null check further down prepares all the other statements.
		PreparedStatement ps = null; 
		String sql = null;
		if(SQL_GET_MSG_ID_LIST == sqlCode){
			// Returns GUIDs that have no row in wli_qs_report_processing; rownum < ? is exclusive,
			// so binding 101 yields at most 100 GUIDs.
			sql = "select t.MSG_GUID from WLI_QS_REPORT_ATTRIBUTE t where not exists "
					+ "(select 1 from wli_qs_report_processing b where b.msg_guid = t.msg_guid) and  rownum < ?";
		}else if(SQL_GET_RPT_ATTRIBUTE == sqlCode){
			sql = "SELECT MSG_GUID,DB_TIMESTAMP,LOCALHOST_TIMESTAMP,"
					+ "HOST_NAME,STATE,NODE,PIPELINE_NAME,STAGE_NAME,"
					+ "INBOUND_SERVICE_NAME,INBOUND_SERVICE_URI,INBOUND_OPERATION,"
					+ "OUTBOUND_SERVICE_NAME,OUTBOUND_SERVICE_URI,OUTBOUND_OPERATION,"
					+ "MSG_LABELS,ERROR_CODE,ERROR_REASON,ERROR_DETAILS "
					+ "FROM WLI_QS_REPORT_ATTRIBUTE WHERE MSG_GUID = ?";
		}else if(SQL_GET_RTP_DATA == sqlCode){
			sql = "SELECT MSG_GUID,DATA_TYPE,ENCODING,DATA_VALUE FROM WLI_QS_REPORT_DATA WHERE MSG_GUID = ?";
		}else if(SQL_BAK_ATTRIBUTE == sqlCode){
			sql = "INSERT INTO WLI_QS_REPORT_ATTRIBUTE(MSG_GUID,DB_TIMESTAMP,LOCALHOST_TIMESTAMP,"
					+ "HOST_NAME,STATE,NODE,PIPELINE_NAME,STAGE_NAME,"
					+ "INBOUND_SERVICE_NAME,INBOUND_SERVICE_URI,INBOUND_OPERATION,"
					+ "OUTBOUND_SERVICE_NAME,OUTBOUND_SERVICE_URI,OUTBOUND_OPERATION,"
					+ "MSG_LABELS,ERROR_CODE,ERROR_REASON,ERROR_DETAILS) "
					+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}else if(SQL_BAK_DATA == sqlCode){
			// DATA_VALUE is created as an empty BLOB, so only GUID, type and encoding are bound;
			// SQL_BAK_ORACLE_DATA selects that column by GUID.
			sql = "INSERT INTO WLI_QS_REPORT_DATA(MSG_GUID,DATA_TYPE,ENCODING,DATA_VALUE) VALUES(?,?,?,EMPTY_BLOB())";
		}else if(SQL_BAK_ORACLE_DATA == sqlCode){
			sql = "SELECT DATA_VALUE FROM WLI_QS_REPORT_DATA WHERE MSG_GUID = ?";
		}else if(SQL_DEL_ATTRIBUTE == sqlCode){
			sql = "delete from WLI_QS_REPORT_ATTRIBUTE where MSG_GUID = ?";
		}else if(SQL_DEL_DATA == sqlCode){
			sql = "delete from WLI_QS_REPORT_DATA where MSG_GUID = ?";
		}else if(SQL_INST_INSERT == sqlCode){
			// 29 parameters: the first 16 run from track_id to creation_date, created_by and
			// last_updated_by are fixed to '-1' and last_update_date is sysdate, so parameter 17
			// is REQ_MSG_SIZE and 29 is sh_headers.
			sql = "INSERT INTO dsgc_log_instance(track_id,token,serv_no,"
					+ "serv_name,serv_oper,REQ_FROM,client_ip,start_time,"
					+ "sequences_id,IB_LOB,server,PL_COMPRESS,PL_STORE_TYPE,MSG_NUM,MSG_SIZE,creation_date,created_by,last_update_date,last_updated_by"
					+ ",REQ_MSG_SIZE,biz_key1,content_type,ACCESS_USER,http_oper,url_params,ib_uri,"
					+ "biz_type,extra_attr1,extra_attr2,extra_attr3,user_headers,sh_headers) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'-1',sysdate,'-1',?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}else if(SQL_GET_DB_LOCK == sqlCode){
			// Locks the matching row for at most 2 seconds before Oracle fails the statement with
			// an SQLException; a lock that is obtained lasts until the caller commits or rolls
			// back.
			sql = "select lock_obj from DSGC_CONTROLLER_LOCK where lock_obj = ? for update wait 2";
		}else if(SQL_ADD_PROCESS_FLG == sqlCode){
			// A row here excludes its GUID from SQL_GET_MSG_ID_LIST until it is deleted by GUID
			// or, through SQL_DEL_PROCESS_FLG1, by process_uuid.
			sql = "insert into wli_qs_report_processing(msg_guid,process_uuid) values(?,?)";
		}else if(SQL_DEL_PROCESS_FLG == sqlCode){
			sql = "delete from wli_qs_report_processing where msg_guid = ?";
		}else if(SQL_DEL_PROCESS_FLG1 == sqlCode){
			sql = "delete from wli_qs_report_processing where process_uuid = ?";
		}else if(SQL_INSERT_OUTBOUND == sqlCode){
			// ob_id comes from a sequence, so 17 parameters are bound: 14 for track_id through
			// creation_date, then ob_uuid (15), OB_OPERATION and req_msg_size.
			sql = "insert into DSGC_LOG_OUTBOUND(ob_id,track_id,run_times,token,server,serv_no,serv_name,req_from,send_to,req_time,req_body_lob,req_header_lob,pl_compress,"
					+ "PL_STORE_TYPE,creation_date,created_by,last_update_date,last_updated_by,ob_uuid,OB_OPERATION,req_msg_size) "
					+ "values(DSGC_LOG_OUTBOUND_S.nextval,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'-1',sysdate,'-1',?,?,?)";
		}else if(SQL_INSERT_ERROR == sqlCode){
			sql ="insert into DSGC_log_error_payload(PL_ID,track_id,payload_data,creation_date,created_by, "
					+ "                         last_update_date,last_updated_by) "
					+ "                   values(DSGC_log_error_payload_S.nextval,?,?,?,'-1',sysdate,'-1')";
			// The key column PL_ID is named so that getGeneratedKeys can return the id the
			// sequence assigned; three parameters are bound: track_id, payload_data and
			// creation_date.
			ps = conn.prepareStatement(sql,new String[]{"PL_ID"});
		}else if(SQL_INT_OB_JOB == sqlCode){
			// 10 parameters: ob_uuid through ERROR_LOB are 1–7, attribue1 is fixed to '2', then
			// res_msg_size, serv_no and TRACK_ID are 8–10.
			sql ="insert into DSGC_LOG_OUTBOUND_JOB(JOB_ID,ob_uuid,RES_TIME,STATUS,INVOKE_RESULT,"
					+ "RESULTS,RES_BODY_LOB,ERROR_LOB,attribue1,res_msg_size,serv_no,TRACK_ID)"
					+ " values(DSGC_LOG_OUTBOUND_JOB_S.Nextval,?,?,?,?,?,?,?,'2',?,?,?)";
		}
		else if(SQL_INT_INSTANCE_JOB == sqlCode){
			// 15 parameters: TRACK_ID through CREATION_DATE are 1–10, the audit columns,
			// VERSION_NUMBER 1 and attribue1 '2' are fixed, then ATTRIBUE2 through msg_num1 are
			// 11–15.
			sql ="insert into dsgc_log_instance_JOB(JOB_ID,TRACK_ID,RUN_TIMES,INST_STATUS,BIZ_STATUS_DTL,END_TIME,OB_LOB,RESULTS,"
		+ "INVOKE_RESULT,res_time,CREATION_DATE,CREATED_BY,LAST_UPDATE_DATE,LAST_UPDATED_BY,VERSION_NUMBER,attribue1,ATTRIBUE2,ATTRIBUE3,MSG_SIZE,biz_key2,msg_num1)"
		+ " values(dsgc_log_instance_JOB_S.nextval,?,?,?,?,?,?,?,?,?,?,'-1',sysdate,'-1',1,'2',?,?,?,?,?)";	
			
		}
		else{
			// An unknown code returns null instead of throwing, so callers must check for null
			// before binding.
			return null;
		}
		if(ps == null){
			ps = conn.prepareStatement(sql);
		}
		return ps;
	}
	
public static PreparedStatement getEmailJObSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException{
		
		PreparedStatement ps = null; 
		String sql = null;
		if(SQL_LOCK_EMAILJOB == sqlCode){
			// Rows are selected with is_send = 'N' and no FOR UPDATE; the same exclusive rownum
			// bound applies, so binding 11 returns at most 10 rows.
			sql = "SELECT email_id, email_to, subject, is_send, system_version, "
					  + "object_version_number, created_by, creation_date, "
					  + "last_updated_by, last_update_date, email_from, email_to_cc, "
					  + "email_content "
					  + "FROM DSGC_EMAIL_QUEUE t " 
					  + "WHERE rownum < ? "
					  + "AND t.is_send = 'N' " ;
		}else if(SQL_UPDATE_EMAIL_PROCESS_FLG == sqlCode){
			// Setting is_send to 'I' removes the row from the SQL_LOCK_EMAILJOB result.
			sql = "update DSGC_EMAIL_QUEUE t set t.is_send = 'I' "
					+ "where t.email_id = ?";
		}else if(SQL_UPDATE_GET_EMAIL_INFO == sqlCode){
			sql = " select email_id, email_to, subject, is_send, system_version, "
					  + "object_version_number, created_by, creation_date, "
					  + "last_updated_by, last_update_date, email_from, email_to_cc, "
					  + "email_content "
					  + "from DSGC_EMAIL_QUEUE t where t.email_id = ?";
		}else if(SQL_GET_ERROR_LIST == sqlCode){
			// Has no parameters; a row qualifies while either status differs from 1 and
			// notice_status is null, so setting notice_status through SQL_UPDATE_ERROR_STATUS
			// drops it from this list.
			sql = " select track_id, token, serv_no, serv_name, "
				    + "serv_oper, REQ_FROM, client_ip, start_time, "
				    + "sequences_id, IB_LOB, server, PL_COMPRESS, "
				    + "PL_STORE_TYPE, MSG_NUM, MSG_SIZE, creation_date, "
				    + "created_by, last_update_date, last_updated_by "
				    + "from dsgc_log_instance where(inst_status <> 1 or biz_status <> 1) "
				    + "and notice_status is null ";
		}else if(SQL_UPDATE_ERROR_STATUS == sqlCode){
			// The notice status is parameter 1 and track_id is parameter 2.
			sql = " update dsgc_log_instance t set t.notice_status = ? "
				    + "where t.track_id = ? ";
		}else if(SQL_GET_NOTICE_URL == sqlCode){
			sql = "select t.property_value from fnd_properties t where t.property_key = ?";
		}else{
			return null;
		}
		if(ps == null){
			ps = conn.prepareStatement(sql);
		}
        // Every successful call writes the chosen SQL text to standard output.
        System.out.println(sql);
		return ps;
	}
	
	/**
	 * 生成更新出站日志记录的sql（按ob_uuid更新）
	 */
	public static String getUpdOutboundSql(int runTimes, String server,long timeInMills, String status,String rtnCode,String rtnMsg,String resBodyId,
			String errorLobId,String obUUID) {
		
		
		// Values are concatenated into the SQL text rather than bound. The millisecond count is
		// divided inside Oracle, not in Java, so no integer truncation happens: 86400000 gives one
		// day, which is 1970-01-02 00:00:00 counted from the zone-less epoch literal. A null LOB
		// id becomes SQL NULL, while a null string in the other quoted fields comes out as the
		// quoted text null.
		String sql = "update DSGC_LOG_OUTBOUND set run_times ="+runTimes+","
				+ "server='"+escapeSql(server)+"',"
				+ "res_time=to_timestamp('1970-01-01 00:00:00.000','yyyy-MM-dd hh24:mi:ss.ff3')+"+timeInMills+"/1000/60/60/24,"
				+ "status='"+escapeSql(status)+"',"
				+ "invoke_result='"+escapeSql(rtnCode)+"',"
				+ "results='"+escapeSql(rtnMsg)+"',"
				+ "res_body_lob ="+(resBodyId == null ? "null" : "'"+escapeSql(resBodyId)+"'")+","
				+ "error_lob="+(errorLobId == null ? "null" : "'"+escapeSql(errorLobId)+"'")+","
				+ "last_update_date =to_date('1970-01-01 00:00:00','yyyy-MM-dd hh24:mi:ss')+"+timeInMills+"/1000/60/60/24 "
				+ "where ob_uuid = '"+escapeSql(obUUID)+"'";
		return sql;
	}

	// 转义sql字符串常量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so that the value stays inside its quoted literal, for example
		// it's becomes it''s; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * 获取sql的返回结果
	 * @throws SQLException 
	 */
	public static List<HashMap> exeQueryListStr(String sql,Connection con) throws SQLException  {
		// Each row becomes a map from the upper-cased column name to the value read with
		// getString, with SQL NULL kept as a null value. If two columns share a name, the later
		// one overwrites the earlier one. SQLException is rethrown after the resources are closed.
		// Any other exception is printed and the method returns whatever ret holds at that point:
		// null, or a partly filled list.
		ResultSet rs = null;
		Statement stmt = null;
		List<HashMap> ret = null;
           try {
        	    stmt=con.createStatement();
               rs = stmt.executeQuery(sql);
               ResultSetMetaData dm =  rs.getMetaData();
               int allCount = dm.getColumnCount();
               ret= new ArrayList<HashMap>();
               while(rs.next()){
                   HashMap hm = new HashMap();
                   for(int i=1;i<allCount+1;i++){
                       String colName = dm.getColumnName(i);
                       String value = rs.getString(i);
                       hm.put(colName.toUpperCase(), value);
                   }
                   ret.add(hm);
               }
           } catch (SQLException e) {
        	   throw e;
           } catch (Exception e){
        	   e.printStackTrace();
           } finally{
        	   DSUtils.close(rs);
        	   DSUtils.close(stmt);
           }
           return ret;
	}
	
	
	/**
	 * Reads the TIME checkpoint for the RP_CODE passed in as key. If no row matches or an
	 * SQLException occurs, the result is null. If several rows match, the last one read wins. The
	 * java.sql.Date keeps the full millisecond value of the timestamp, including the time of day.
	 */
	public static Date getTimeInDB(Connection conn,String key) {

		String sql = "SELECT  TIME FROM rp_capture_ckpt  WHERE RP_CODE=? ";
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt=conn.prepareStatement(sql);
			stmt.setString(1, key);
			rs = stmt.executeQuery();
			Date result = null;
			while(rs.next()){
				Timestamp tp =rs.getTimestamp("TIME");
				result= new Date(tp.getTime());

			}
			return result;
		} catch (SQLException e) {
            System.err.println("获得数据库时间戳错误");
			return null;
		}finally{
			DSUtils.close(rs);
			DSUtils.close(stmt);
		}
	}
	
}
