/*
 * Prepares lookups of generated-service templates, deploy environments and file versions. Short
 * single-parameter queries are picked by an int code in getSQLPreparedStatement, which returns
 * null for an unknown code. Two longer service queries have their own methods. Each returned
 * statement is unbound and belongs to the caller.
 */
package com.minedex.dsgc.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SVCGenDBUtils {

	public static final int SQL_GET_SERV_TMPL = 1;

	public static final int SQL_GET_SERV_TMPL1 = 2;

	public static final int SQL_GET_DEPLOY_ENV = 3;

	public static final int SQL_GET_SVCGEN_ID1 = 4;

	public static final int SQL_GET_SVCGEN_ID2 = 5;

	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql = null;

		// Codes 1, 2 and 4 bind a service number, and codes 1 and 4 read only the service's
		// non-profile template row (is_profile 'N'). Codes 3 and 5 start from a deploy profile's
		// DP_ID. Each code binds one parameter at index 1.
		if (SQL_GET_SERV_TMPL == sqlCode) {
			sql = "select FLAG TMPL_CODE_FLAG from DSGC_SVCGEN_TMPL where SERV_NO = ? and is_profile = 'N'";
		} else if (SQL_GET_SERV_TMPL1 == sqlCode) {
			sql = "select tmpl_code from DSGC_SVCGEN_FILES_HEADER where serv_no = ? and is_enable = 'Y'";
		} else if (SQL_GET_DEPLOY_ENV == sqlCode) {
			sql = "select env_code from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";
		} else if (SQL_GET_SVCGEN_ID1 == sqlCode) {
			sql = "select DEVE_ID SVCGEN_ID from DSGC_SVCGEN_TMPL where SERV_NO = ? and is_profile = 'N'";
		} else if (SQL_GET_SVCGEN_ID2 == sqlCode) {
			sql = "select DEVE_ID SVCGEN_ID from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";		
		} else {
			return null;
		}

		if (ps == null) {
			ps = conn.prepareStatement(sql);
		}

		return ps;
	}

	/**
	 * The (+) marks are Oracle outer joins, so the service row is returned even without a system
	 * entity, an enabled file header or a VC row; those columns are then null. Putting
	 * is_enable(+) = 'Y' inside the join keeps services whose headers are all disabled instead of
	 * dropping them. The two subqueries turn tmpl_code and vc.stat into display meanings from the
	 * SVCGEN_TMPL_LIST and SVCGEN_VC_STAT lookups.
	 */
	public static PreparedStatement getSvcGenCurrentBasicInfoPs(Connection conn) throws SQLException {

		String sql = "select s.serv_no,\n" + "       s.serv_name,\n" + "       se.sys_code,\n"
				+ "       se.sys_name,\n" + "       f.tmpl_code,\n" + "       f.last_updated_by,\n"
				+ "       f.last_update_date,\n" + "       (select v.meaning\n"
				+ "          from FND_LOOKUP_TYPES t, FND_LOOKUP_VALUES v\n"
				+ "         where t.lookup_id = v.lookup_id\n" + "           and t.lookup_type = 'SVCGEN_TMPL_LIST'\n"
				+ "           and v.lookup_code = f.tmpl_code) tmpl_code_meaning,\n"
				+ "       vc.stat vc_stat,\n" + "       (select v.meaning\n"
				+ "          from FND_LOOKUP_TYPES t, FND_LOOKUP_VALUES v\n"
				+ "         where t.lookup_id = v.lookup_id\n" + "           and t.lookup_type = 'SVCGEN_VC_STAT'\n"
				+ "           and v.lookup_code = vc.stat) vc_stat_meaning\n" + "  from DSGC_SERVICES            s,\n"
				+ "       DSGC_SYSTEM_ENTITIES     se,\n" + "       DSGC_SVCGEN_FILES_HEADER f,\n"
				+ "       DSGC_SVCGEN_VC           vc\n" + " where s.subordinate_system = se.sys_code(+)\n"
				+ "   and s.serv_no = f.serv_no(+)\n" + "   and f.is_enable(+) = 'Y'\n"
				+ "   and f.vid = vc.vid(+)\n" + "   and s.serv_no = ?";

		return conn.prepareStatement(sql);
	}
	
	/**
	 * Returns every file row, content included, of the enabled header of the service bound at
	 * index 1. There are no rows when the service has no enabled header or that header has no
	 * files.
	 */
	public static PreparedStatement getCurrentUsingSvcGenFileListPs(Connection conn) throws SQLException{
		String sql = 
				"select f.file_name,\n" + 
				"       f.file_suffix,\n" + 
				"       f.dp_code,\n" + 
				"       f.file_content,\n" + 
				"       f.last_update_date,\n" + 
				"       f.last_updated_by\n" + 
				"  from DSGC_SVCGEN_FILES_HEADER h, DSGC_SVCGEN_FILES f\n" + 
				" where h.vid = f.vid\n" + 
				"   and h.is_enable = 'Y'\n" + 
				"   and h.serv_no = ? ";
		return conn.prepareStatement(sql);
	}

}
