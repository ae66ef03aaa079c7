/*
 * Builds JDBC PreparedStatements for the deploy profiles and deploy logs of generated services.
 * Some statements are picked by an int code through getSQLPreparedStatement, and the others each
 * have their own method. Callers get an unbound statement, set its parameters by index, execute it
 * and must close it. The profile queries all join templates to profiles through DEVE_ID.
 */
package com.minedex.dsgc.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeployerDBUtils {

	/**
	 * Code accepted by getSQLPreparedStatement for updating a profile's deploy flag, deploy date
	 * and deploy user.
	 */
	public static final int SQL_UPD_DEPLOY_PROFILES = 1;
	
	/**
	 * Code accepted by getSQLPreparedStatement for inserting one deploy log row.
	 */
	public static final int SQL_INSERT_DEPLOY_LOG = 2;
	
	/**
	 * OBJECT_VERSION_NUMBER is fixed at 1 for new rows. The placeholders bind the remaining
	 * columns in the listed order, so index 1 is CREATED_BY and index 5 is DP_ID.
	 */
	public static final String SQL_INSERT_DEPLOY_PROFILE =
			"insert into DSGC_SVCGEN_DEPLOY_PROFILES\n" + 
			"  (OBJECT_VERSION_NUMBER,\n" + 
			"   CREATED_BY,\n" + 
			"   CREATION_DATE,\n" + 
			"   LAST_UPDATED_BY,\n" + 
			"   LAST_UPDATE_DATE,\n" + 
			"   DP_ID,\n" + 
			"   DP_NAME,\n" + 
			"   ENV_CODE,\n" + 
			"   DEVE_ID,\n" + 
			"   DLP_CUST,\n" + 
			"   DPL_FLAG,\n" + 
			"   IS_ENABLE,\n" + 
			"   TEXT_ATTRIBUTE1,\n" + 
			"   TEXT_ATTRIBUTE2,\n" + 
			"   TEXT_ATTRIBUTE3)\n" + 
			"values\n" + 
			"  (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Ends right after the FROM clause, so a caller must append a WHERE that joins t to d. Without
	 * that join, each profile row repeats once per template row.
	 */
	public static final String SQL_QUERY_DPL_LIST_PREX =
			"select d.DP_ID,\n" + 
			"       d.DP_NAME,\n" + 
			"       d.ENV_CODE,\n" + 
			"       (select e.env_name from dsgc_env_info_cfg e where e.env_code = d.env_code) env_name,\n" + 
			"       d.DEVE_ID,\n" + 
			"       d.DLP_CUST,\n" + 
			"       d.DPL_FLAG,\n" + 
			"       d.LAST_DPL_DATE,\n" + 
			"       d.LAST_DPL_USER,\n" + 
			"       d.IS_ENABLE,\n" + 
			"       d.OBJECT_VERSION_NUMBER,\n" + 
			"       d.CREATED_BY,\n" + 
			"       d.CREATION_DATE,\n" + 
			"       d.LAST_UPDATED_BY,\n" + 
			"       d.LAST_UPDATE_DATE,\n" + 
			"       d.TEXT_ATTRIBUTE1,\n" + 
			"       d.TEXT_ATTRIBUTE2,\n" + 
			"       d.TEXT_ATTRIBUTE3\n" + 
			"  from DSGC_SVCGEN_TMPL t, DSGC_SVCGEN_DEPLOY_PROFILES d\n";

	/**
	 * Any code other than the two constants returns null without touching the connection.
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql = null;
		
		if (SQL_UPD_DEPLOY_PROFILES == sqlCode) {
			// Parameters are 1 DPL_FLAG, 2 LAST_DPL_USER and 3 DP_ID; the deploy date comes from
			// the database clock via sysdate.
			sql = "update DSGC_SVCGEN_DEPLOY_PROFILES set DPL_FLAG = ? , LAST_DPL_DATE = sysdate , LAST_DPL_USER=? where dp_id = ?";
		} else if (SQL_INSERT_DEPLOY_LOG == sqlCode) {
			// Nine parameters are bound in the order of the column list, log_id first and dpl_msg
			// last.
			sql = "insert into DSGC_SVCGEN_DEPLOY_LOG(log_id,env_code,serv_no,vid,dp_id,seesion_id,user_code,dpl_status,dpl_msg) values(?,?,?,?,?,?,?,?,?)";			
		} else {
			return null;
		}
		
		if (ps == null) {
			ps = conn.prepareStatement(sql);
		}
		
		return ps;
	}
	
	/**
	 * Lists every deploy profile linked to the profile template (is_profile 'Y') of the service
	 * bound at index 1. The descending order on is_enable puts 'Y' rows before 'N' rows, and then
	 * the newest updates come first.
	 */
	public static PreparedStatement getServDeployProfileList(Connection conn) throws SQLException {
		String sql = 
				"select d.DP_ID,\n" + 
				"       d.DP_NAME,\n" + 
				"       d.ENV_CODE,\n" + 
				"       (select e.env_name from dsgc_env_info_cfg e where e.env_code = d.env_code) env_name,\n" + 
				"       d.DEVE_ID,\n" + 
				"       d.DLP_CUST,\n" + 
				"       d.DPL_FLAG,\n" + 
				"       d.LAST_DPL_DATE,\n" + 
				"       d.LAST_DPL_USER,\n" + 
				"       d.IS_ENABLE,\n" + 
				"       d.OBJECT_VERSION_NUMBER,\n" + 
				"       d.CREATED_BY,\n" + 
				"       d.CREATION_DATE,\n" + 
				"       d.LAST_UPDATED_BY,\n" + 
				"       d.LAST_UPDATE_DATE,\n" + 
				"       d.TEXT_ATTRIBUTE1,\n" + 
				"       d.TEXT_ATTRIBUTE2,\n" + 
				"       d.TEXT_ATTRIBUTE3\n" + 
				"  from DSGC_SVCGEN_TMPL t, DSGC_SVCGEN_DEPLOY_PROFILES d\n" + 
				"  where t.deve_id = d.deve_id\n" + 
				"    and t.is_profile = 'Y'\n" + 
				"    and t.serv_no = ?" + 
				"    order by d.is_enable desc, d.last_update_date desc ";
		return conn.prepareStatement(sql);
	}
	
	/**
	 * Same as getServDeployProfileList, but keeps only enabled profiles, so in practice only the
	 * update date decides the order.
	 */
	public static PreparedStatement getServDeployProfileEnableList(Connection conn) throws SQLException {
		String sql = 
				"select d.DP_ID,\n" + 
				"       d.DP_NAME,\n" + 
				"       d.ENV_CODE,\n" + 
				"       (select e.env_name from dsgc_env_info_cfg e where e.env_code = d.env_code) env_name,\n" + 
				"       d.DEVE_ID,\n" + 
				"       d.DLP_CUST,\n" + 
				"       d.DPL_FLAG,\n" + 
				"       d.LAST_DPL_DATE,\n" + 
				"       d.LAST_DPL_USER,\n" + 
				"       d.IS_ENABLE,\n" + 
				"       d.OBJECT_VERSION_NUMBER,\n" + 
				"       d.CREATED_BY,\n" + 
				"       d.CREATION_DATE,\n" + 
				"       d.LAST_UPDATED_BY,\n" + 
				"       d.LAST_UPDATE_DATE,\n" + 
				"       d.TEXT_ATTRIBUTE1,\n" + 
				"       d.TEXT_ATTRIBUTE2,\n" + 
				"       d.TEXT_ATTRIBUTE3\n" + 
				"  from DSGC_SVCGEN_TMPL t, DSGC_SVCGEN_DEPLOY_PROFILES d\n" + 
				"  where t.deve_id = d.deve_id\n" + 
				"    and t.is_profile = 'Y'\n" + 
				"    and t.serv_no = ?" + 
				"    and d.is_enable = 'Y'" + 
				"    order by d.is_enable desc, d.last_update_date desc ";
		return conn.prepareStatement(sql);
	}
	
	/**
	 * The parameter is matched against DSGC_SVCGEN_OBJ.serv_no, and templates are reached through
	 * o.obj_code rather than directly. Returns the environment codes of profiles that are both
	 * deployed and enabled; with no DISTINCT, one code can appear more than once.
	 */
	public static PreparedStatement getServDeployEnvListPs(Connection conn) throws SQLException{
		String sql = 
				"select d.ENV_CODE " + 
				" from DSGC_SVCGEN_OBJ o," + 
				"DSGC_SVCGEN_TMPL t," + 
				"DSGC_SVCGEN_DEPLOY_PROFILES d\n" + 
				"where o.obj_code = t.serv_no\n" + 
				"  and t.deve_id = d.DEVE_ID\n" + 
				"  and t.is_profile = 'Y'\n" + 
				"  and d.DPL_FLAG = 'Y'\n" + 
				"  and d.IS_ENABLE = 'Y'\n" + 
				"  and o.serv_no = ? ";
		return conn.prepareStatement(sql);
	}
	
	/**
	 * Parameters are 1 LAST_UPDATED_BY and 2 DP_ID. The IS_ENABLE = 'Y' condition leaves already
	 * disabled rows alone, so an update count of 0 means nothing changed.
	 */
	public static PreparedStatement disableDeployProfileByDpId(Connection conn) throws SQLException {
		String sql = 
				"update DSGC_SVCGEN_DEPLOY_PROFILES set IS_ENABLE = 'N' ,LAST_UPDATED_BY= ?, LAST_UPDATE_DATE = sysdate where DP_ID = ? and IS_ENABLE = 'Y'";
		return conn.prepareStatement(sql);
	}
	
	/**
	 * Disables every enabled profile sharing the DEVE_ID bound at index 2, recording the updater
	 * bound at index 1.
	 */
	public static PreparedStatement disableDeployProfileByDeveId(Connection conn) throws SQLException {
		String sql = 
				"update DSGC_SVCGEN_DEPLOY_PROFILES set IS_ENABLE = 'N' ,LAST_UPDATED_BY= ?, LAST_UPDATE_DATE = sysdate where DEVE_ID = ? and IS_ENABLE = 'Y'";
		return conn.prepareStatement(sql);
	}
	
}
