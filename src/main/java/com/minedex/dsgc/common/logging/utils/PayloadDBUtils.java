/*
 * Maps integer codes to prepared delete, insert, select and update statements on the body and
 * header payload tables; an unknown code yields null. Every statement except the inserts finds its
 * row by a creation_date window and a pl_id. Binding, execution and closing are left to the
 * caller.
 */
package com.minedex.dsgc.common.logging.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PayloadDBUtils {
	public final static int SQL_DEL_BODY_PAYLOAD = 1;
	public final static int SQL_DEL_HEADER_PAYLOAD = 2;
	public final static int SQL_INSERT_BODY_PAYLOAD = 3;
	public final static int SQL_INSERT_HEADER_PAYLOAD = 4;
	public final static int SQL_QUERY_BODY_PAYLOAD = 5;
	public final static int SQL_QUERY_HEADER_PAYLOAD = 6;
	public final static int SQL_UPD_BODY_PAYLOAD = 7;
	public final static int SQL_UPD_HEADER_PAYLOAD = 8;
	
	/**
	 * 获取当前路由报文数据表
	 * @throws SQLException
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException{
		PreparedStatement ps = null; 
		String sql = null;
		if(SQL_DEL_BODY_PAYLOAD == sqlCode){
			// Parameters are window start, window end and pl_id; both bounds are inclusive, so
			// binding the same timestamp twice matches only rows created at that exact instant.
			sql = "delete from dsgc_log_body_payload where creation_date >=? "
					+"and creation_date <=? and pl_id =?";
		}else if(SQL_DEL_HEADER_PAYLOAD == sqlCode){
			sql = "delete from dsgc_log_header_payload where creation_date >=? "
					+"and creation_date <=? and pl_id =?";
		}else if(SQL_INSERT_BODY_PAYLOAD == sqlCode){
			// Five parameters: pl_id, track_id, payload_data, creation_date and last_update_date,
			// with both creator columns fixed to '-1'.
			sql = "insert into DSGC_LOG_BODY_PAYLOAD(pl_id,track_id,payload_data,creation_date,created_by,last_update_date,last_updated_by)"
					+" values(?,?,?,?,'-1',?,'-1')";
		}else if(SQL_INSERT_HEADER_PAYLOAD == sqlCode){
			sql = "insert into dsgc_log_header_payload(pl_id,track_id,payload_data,creation_date,created_by,last_update_date,last_updated_by)"
					+" values(?,?,?,?,'-1',?,'-1')";
		}else if(SQL_QUERY_BODY_PAYLOAD == sqlCode){
			// The payload is returned under the column label PL_CNT.
			sql = "select payload_data PL_CNT from dsgc_log_body_payload where creation_date >=? "
					+ "and creation_date <=? and pl_id =?";
		}else if(SQL_QUERY_HEADER_PAYLOAD == sqlCode){
			sql = "select payload_data PL_CNT from dsgc_log_header_payload where creation_date >=? "
					+ "and creation_date <=? and pl_id =?";
		}else if(SQL_UPD_BODY_PAYLOAD == sqlCode){
			// The new payload is parameter 1, so the window start, window end and pl_id move to
			// parameters 2–4.
			sql = "update dsgc_log_body_payload set payload_data = ? where creation_date >=? "
					+ "and creation_date <=? and pl_id =?";
		}else if(SQL_UPD_HEADER_PAYLOAD == sqlCode){
			sql = "update dsgc_log_header_payload set payload_data = ? where creation_date >=? "
					+ "and creation_date <=? and pl_id =?";
		}
		else{
			return null;
		}
		if(ps == null){
			ps = conn.prepareStatement(sql);
		}
		return ps;
	}
	

}
