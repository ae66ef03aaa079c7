/*
 * Maps integer SQL codes to prepared statements for the biz-key job tables and related log tables.
 * A caller passes an open connection and one of the constants below; getSQLPreparedStatement picks
 * the SQL text for that code and prepares it on that connection, returning a new statement each
 * call. Unknown codes return null before the connection is touched.
 */
package com.minedex.dsgc.common.logging.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 操作数据库的辅助类
 */
public class BizKeyJobDBUtils {

	public static final int SQL_INSERT_BIZKEYJOB = 1;

	public static final int SQL_LOCK_JOB_TASK = 2;

	public static final int SQL_QUERY_JOB_TASK = 3;

	public static final int SQL_DEL_JOB_TASK = 4;
	
	public static final int SQL_BAK_JOB_FAILED = 5;
	
	public static final int SQL_INSERT_BIZKEY = 6;

	public static final int SQL_QUERY_REQBODY = 7;

	public static final int SQL_QUERY_RESBODY = 8;

	/**
	 * 方法功能描述： 通过sql的code得到preparestatement，未知的code返回null
	 * @param conn
	 * @param sqlCode
	 * @return
	 * @throws SQLException
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException{
		PreparedStatement ps = null;
		String sql = null;
		if (SQL_INSERT_BIZKEYJOB == sqlCode) {
			sql = "insert into DSGC_BIZKEY_JOB"
					+ "(JOB_ID,track_id,serv_no,pl_id,pl_flag,pl_data_type,store_type,IS_COMPRESS,CREATION_DATE) "
					+ "values(?,?,?,?,?,?,?,?,sysdate)";
		}else if(SQL_LOCK_JOB_TASK== sqlCode){
			 // Claims up to the second parameter's count of unclaimed jobs, oldest first, by
			 // stamping them with the first parameter; the ordered inner subquery is needed
			 // because Oracle assigns rownum before ORDER BY in one query. Example: 10 unclaimed
			 // jobs and a limit of 3 stamp the three oldest.
			 sql = "update DSGC_BIZKEY_JOB set process_id = ?"
					+ " where job_id in"
					+ " (select s.job_id from "
					+ "(select job_id from DSGC_BIZKEY_JOB where process_id is null order by CREATION_DATE asc) s"
					+ " where rownum  <= ?)";
		} else if (SQL_QUERY_JOB_TASK==sqlCode){
			// Reads back exactly the jobs the lock statement stamped with this process id.
			sql = "select JOB_ID,TRACK_ID,SERV_NO,PL_ID,PL_FLAG,PL_DATA_TYPE,STORE_TYPE,IS_COMPRESS,"
					+ "PROCESS_ID,CREATION_DATE,ATTRIBUE1,ATTRIBUE2,ATTRIBUE3,ATTRIBUE4,ATTRIBUE5 "
					+ "from DSGC_BIZKEY_JOB where process_id = ?";
		}else if (SQL_DEL_JOB_TASK == sqlCode) {
			sql = "delete from DSGC_BIZKEY_JOB where job_id = ?";
		}else if (SQL_BAK_JOB_FAILED == sqlCode) {
			// Its sixteen placeholders are the fifteen job columns read by the query statement
			// plus the failure message.
			sql = "insert into DSGC_BIZKEY_JOB_FAILED"
					+ "(JOB_ID,track_id,serv_no,pl_id,pl_flag,pl_data_type,store_type,IS_COMPRESS,PROCESS_ID,CREATION_DATE,"
					+ "ATTRIBUE1,ATTRIBUE2,ATTRIBUE3,ATTRIBUE4,ATTRIBUE5,FAILED_MSG) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}else if (SQL_INSERT_BIZKEY== sqlCode) {
			sql = "insert into dsgc_loG_BIZKEY"
				+ "(BUS_ID,BUS_serv_no,track_id,req_tiME,col1,col2,col3,col4,col5,col6,col7,col8,col9,col10,creatiON_DATE,last_uPDATE_DATE,created_by) "
				+ "values(dsgc_loG_BIZKEY_s.nextval,?,?,sysdate,?,?,?,?,?,?,?,?,?,?,sysdate,sysdate,'sys')";
		}else if (SQL_QUERY_REQBODY== sqlCode) {
			// The request body's PL_ID is the instance's IB_LOB value with 'RB' appended by Oracle
			// concatenation.
			sql = "select * from dsgc_LOG_bODY_PAYLOAD where PL_ID = "
				+ "(select IB_LOB || 'RB' from dsgc_log_iNSTANCE where track_id = ? )";
		}else if (SQL_QUERY_RESBODY== sqlCode) {
			sql = "select * from dsgc_LOG_bODY_PAYLOAD where PL_ID = "
				+ "(select RES_BODY_LOB from dsgc_log_oUTBOUND where track_id = ? )";
		}else {
			return null;
		}
		if(ps==null)
			ps =  conn.prepareStatement(sql);
		return ps;
	}
	
}
