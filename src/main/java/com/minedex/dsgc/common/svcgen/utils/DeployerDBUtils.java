/*
 * Holds the SQL for deployment profiles of generated services and for deploy logs, and returns it
 * as PreparedStatement objects on the caller's connection. No method here binds parameters or
 * executes anything, so binding, running and closing are left to the caller.
 * getSQLPreparedStatement picks an update or an insert by integer code, and each other method
 * prepares one fixed query or update. Profiles are tied to the template table through DEVE_ID,
 * using only template rows marked is_profile 'Y'. sysdate and (+) outer joins are Oracle syntax.
 */
package com.minedex.dsgc.common.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeployerDBUtils {
	
	/**
	 * These are the codes accepted by getSQLPreparedStatement; any other value gives null instead
	 * of a statement.
	 */
	public static final int SQL_UPD_DEPLOY_PROFILES = 1;
	public static final int SQL_INSERT_DEPLOY_LOG = 2;
	
    /**
     * Binds twelve placeholders in this order: CREATED_BY, LAST_UPDATED_BY, DP_ID, DP_NAME,
     * ENV_CODE, DEVE_ID, DLP_CUST, DPL_FLAG, IS_ENABLE, TEXT_ATTRIBUTE1, TEXT_ATTRIBUTE2,
     * TEXT_ATTRIBUTE3. OBJECT_VERSION_NUMBER starts at 1, and both dates come from the database
     * clock.
     */
    public static final String SQL_INSERT_DEPLOY_PROFILE =
            "insert into dsgc_svcgen_deploy_profiles\n" + 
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
            "  (1, ?, sysdate, ?, sysdate, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    
    
    /**
     * Holds only the select list and FROM clause, ending in a newline. A WHERE clause that joins t
     * and d has to be appended before use; without it the two tables form a cross product. The
     * environment name comes from a scalar subquery on dsgc_env_info_cfg.
     */
    public static final String SQL_QUERY_DPL_LIST_PREX=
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
    		"  from dsgc_svcgen_tmpl t, dsgc_svcgen_deploy_profiles d\n";
    
    public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql=null;
        // Binds DPL_FLAG, LAST_DPL_USER and dp_id, in that order; the deploy date is set from the
        // database clock.
        if(SQL_UPD_DEPLOY_PROFILES==sqlCode) {
    		sql="update DSGC_SVCGEN_DEPLOY_PROFILES set DPL_FLAG = ? , LAST_DPL_DATE = sysdate , LAST_DPL_USER=? where dp_id = ?";
    	}else if(SQL_INSERT_DEPLOY_LOG==sqlCode) {
    		// Binds nine placeholders in column order, starting with log_id; the column names are
    		// spelled as the table defines them.
    		sql="insert into DSGC_SVCGEN_DEPLOY_LOG(log_id,env_code,serv_no,vid,dp_id,seesion_id,user_code,dpl_status,dpl_msg) values(?,?,?,?,?,?,?,?,?)";
    	}else {
    		// Unknown codes return null rather than throwing, so a caller has to check the result
    		// before using it.
    		return null;
    	}
		if(ps==null) {
			  ps = conn.prepareStatement(sql);
		}
		
		return ps;
	}
    
    
    //获取服务的所有部署配置信息
    public static PreparedStatement getServDeployProfileList(Connection conn) throws SQLException {
    	// Binds one parameter, the template's serv_no. Only templates flagged is_profile 'Y' are
    	// joined to their profiles by DEVE_ID. Enabled profiles sort first, since 'Y' comes before
    	// 'N' in descending order, and within each group the newest update comes first.
    	String sql="select d.DP_ID,\n" + 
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
    			"  from dsgc_svcgen_tmpl t, dsgc_svcgen_deploy_profiles d\n" + 
    			"  where t.deve_id = d.deve_id\n" + 
    			"    and t.is_profile = 'Y'\n" + 
    			"    and t.serv_no = ?"+ 
    			"    order by d.is_enable desc, d.last_update_date desc ";
		return conn.prepareStatement(sql);
    	
    }
    
    public static PreparedStatement getServDeployProfileEnableList(Connection conn) throws SQLException {
    	// Matches the full list but adds d.is_enable = 'Y'. The first sort key is then constant,
    	// so rows end up ordered by last update date alone.
    	String sql="select d.DP_ID,\n" + 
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
    			"  from dsgc_svcgen_tmpl t, dsgc_svcgen_deploy_profiles d\n" + 
    			"  where t.deve_id = d.deve_id\n" + 
    			"    and t.is_profile = 'Y'\n" + 
    			"    and t.serv_no = ?"+
    			"    and d.is_enable = 'Y'"+
    			"    order by d.is_enable desc, d.last_update_date desc ";
		return conn.prepareStatement(sql);
    	
    }
    
    //获取服务已部署的环境信息
    public static PreparedStatement getServDeployEnvListPs(Connection conn) throws SQLException {
    	// Binds o.serv_no and follows the object's obj_code to its templates and their profiles.
    	// It returns the ENV_CODE of every profile that is both deployed and enabled. With no
    	// DISTINCT, two such profiles in one environment give that code twice.
    	String sql="select d.ENV_CODE  from dsgc_svcgen_obj o,dsgc_svcgen_tmpl t,dsgc_svcgen_deploy_profiles d\n" + 
    			"where o.obj_code = t.serv_no\n" + 
    			"  and t.deve_id = d.DEVE_ID\n" + 
    			"  and t.is_profile = 'Y'\n" + 
    			"  and d.DPL_FLAG = 'Y'\n" + 
    			"  and d.IS_ENABLE = 'Y'\n" + 
    			"  and o.serv_no = ? ";
		return conn.prepareStatement(sql);
    	
    }
    
    
    //根据部署ID禁用部署配置信息
    public static PreparedStatement disableDeployProfileByDpId(Connection conn) throws SQLException {
    	// Binds LAST_UPDATED_BY, then DP_ID. The IS_ENABLE = 'Y' guard makes a repeated call
    	// update zero rows and leaves the stamps on already disabled rows unchanged.
    	String sql="update dsgc_svcgen_deploy_profiles set IS_ENABLE = 'N' ,LAST_UPDATED_BY= ?, LAST_UPDATE_DATE = sysdate where DP_ID = ? and IS_ENABLE = 'Y'";
		return conn.prepareStatement(sql);
    }
    
    //根据开发ID禁用部署配置信息
    public static PreparedStatement disableDeployProfileByDeveId(Connection conn) throws SQLException {
    	// Works like the DP_ID variant but disables every enabled profile sharing one DEVE_ID in a
    	// single statement. Bind the user first, then DEVE_ID.
    	String sql="update dsgc_svcgen_deploy_profiles set IS_ENABLE = 'N' ,LAST_UPDATED_BY= ?, LAST_UPDATE_DATE = sysdate where DEVE_ID = ? and IS_ENABLE = 'Y'";
		return conn.prepareStatement(sql);
    }
}
