/*
 * Supplies prepared SQL for service generation. Integer codes select single-column lookups of the
 * template flag, template code, deployment environment or development id. Two fixed queries return
 * a service's current basic info and its current generated files. Each statement is prepared on
 * the caller's connection, and the caller binds, executes and closes it. Lookups by SERV_NO read
 * template rows with is_profile 'N', and lookups by DP_ID read the deploy profile table.
 */
package com.minedex.dsgc.common.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SVCGenDBUtils {
	
	public static final int SQL_GET_SERV_TMPL = 1;
	public static final int SQL_GET_SERV_TMPL1 = 2;
	public static final int SQL_GET_DEPLOY_ENV = 3;
	/**
	 * Both ID codes return the development id under the alias SVCGEN_ID, so callers read one
	 * column name either way. Code 4 looks it up by service number and code 5 by deploy profile.
	 */
	public static final int SQL_GET_SVCGEN_ID1 = 4;
	public static final int SQL_GET_SVCGEN_ID2 = 5;
	
	
	public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql=null;
    	if(SQL_GET_SERV_TMPL==sqlCode) {
    		sql="select FLAG TMPL_CODE_FLAG from DSGC_SVCGEN_TMPL where SERV_NO = ? and is_profile = 'N'";
    	}else if(SQL_GET_SERV_TMPL1==sqlCode) {
    		// Reads tmpl_code from the enabled files header, not from the template table.
    		sql = "select tmpl_code from dsgc_svcgen_files_header where serv_no = ? and is_enable = 'Y'";
    	}else if(SQL_GET_DEPLOY_ENV==sqlCode) {
    		sql = "select env_code from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";
    	}else if(SQL_GET_SVCGEN_ID1==sqlCode) {
    		sql="select DEVE_ID SVCGEN_ID from DSGC_SVCGEN_TMPL where SERV_NO = ? and is_profile = 'N'";
		}else if(SQL_GET_SVCGEN_ID2==sqlCode) {
    		sql="select DEVE_ID SVCGEN_ID from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";
    	}else {
    		// Unknown codes, including 0, return null.
    		return null;
    	}
		if(ps==null) {
			  ps = conn.prepareStatement(sql);
		}
		
		return ps;
	}
	
    public static PreparedStatement getSvcGenCurrentBasicInfoPs(Connection conn) throws SQLException {
    	// Binds s.serv_no. The Oracle (+) outer joins keep the service row even with no
    	// subordinate system, enabled header or version-control row, and those columns then come
    	// back null. Putting (+) on f.is_enable filters header rows inside the outer join instead
    	// of dropping the service. Two scalar subqueries turn tmpl_code and vc.stat into their
    	// meanings from the SVCGEN_TMPL_LIST and SVCGEN_VC_STAT lookups.
    	String sql = "select s.serv_no,\n" + 
    			"       s.serv_name,\n" + 
    			"       se.sys_code,\n" + 
    			"       se.sys_name,\n" + 
    			"       f.tmpl_code,\n" + 
    			"       f.last_updated_by,\n" + 
    			"       f.last_update_date,\n" + 
    			"       (select v.meaning\n" + 
    			"          from fnd_lookup_types t, fnd_lookup_values v\n" + 
    			"         where t.lookup_id = v.lookup_id\n" + 
    			"           and t.lookup_type = 'SVCGEN_TMPL_LIST'\n" + 
    			"           and v.lookup_code = f.tmpl_code) tmpl_code_meaning,\n" + 
    			"       vc.stat vc_stat,\n" + 
    			"       (select v.meaning\n" + 
    			"          from fnd_lookup_types t, fnd_lookup_values v\n" + 
    			"         where t.lookup_id = v.lookup_id\n" + 
    			"           and t.lookup_type = 'SVCGEN_VC_STAT'\n" + 
    			"           and v.lookup_code = vc.stat) vc_stat_meaning\n" + 
    			"  from dsgc_services            s,\n" + 
    			"       dsgc_system_entities     se,\n" + 
    			"       dsgc_svcgen_files_header f,\n" + 
    			"       dsgc_svcgen_vc           vc\n" + 
    			" where s.subordinate_system = se.sys_code(+)\n" + 
    			"   and s.serv_no = f.serv_no(+)\n" + 
    			"   and f.is_enable(+) = 'Y'\n" + 
    			"   and f.vid = vc.vid(+)\n" + 
    			"   and s.serv_no = ?";
    	
		return conn.prepareStatement(sql);
    }
    
    //服务生成文件当前版本文件
    public static PreparedStatement getCurrentUsingSvcGenFileListPs(Connection conn) throws SQLException {
    	// Lists every file of the enabled header version for the bound serv_no, content included;
    	// with no enabled header the result is empty.
    	String sql="select f.file_name,\n" + 
    			"       f.file_suffix,\n" + 
    			"       f.dp_code,\n" + 
    			"       f.file_content,\n" + 
    			"       f.last_update_date,\n" + 
    			"       f.last_updated_by\n" + 
    			"  from dsgc_svcgen_files_header h, dsgc_svcgen_files f\n" + 
    			" where h.vid = f.vid\n" + 
    			"   and h.is_enable = 'Y'\n" + 
    			"   and h.serv_no = ? ";
		return conn.prepareStatement(sql);
    	
    }

}
