/*
 * Reads service template configuration and deploy customization, and resolves a file name for a
 * service code. getSQLPreparedStatement hands back unbound statements that the caller executes and
 * closes. getSaCmptFilePathBySaCode instead opens, uses and closes its own connection from
 * DSUtils.
 */
package com.minedex.dsgc.svcgen.utils;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OsbSVCTemplDBUtils {

	public static final int SQL_GET_TMPL_CFG = 1;
	
	public static final int  SQL_GET_OB_HEADER_CFG = 2;
	
	public static final int SQL_GET_CUSTOMIZATION = 3;

	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql = null;
		
		// Columns are aliased to the names readers expect. TEXT_ATTRIBUTE1 to 3 are selected
		// twice, once under the WSDL aliases and once under their own names, so both labels return
		// the same value.
		if(SQL_GET_TMPL_CFG == sqlCode) {
			sql = 
					"select DEVE_ID," + 
					"SERV_NO," + 
					"flag TMPL_CODE_FLAG," + 
					"PROJECT_DIRE PROJ_NAME," + 
					"INTERFACE_DIRE SUB_PROJ_NAME," + 
					"TEXT_ATTRIBUTE1 WSDL_URI," + 
					"TEXT_ATTRIBUTE2 WSDL_UN," + 
					"TEXT_ATTRIBUTE3 WSDL_PW," + 
					"WSDL_NAME WSDL_FN," + 
					"PORT PORT_NAME," + 
					"BUSI_SERV_NAME BS_NAME," + 
					"BUSI_SERV_URI BS_URI," + 
					"VISIT_USER_NAME USER_NAME," + 
					"VISIT_USER_PSWD PASSWD," + 
					"PIPE_NAME PL_NAME," + 
					"PROXY_SERV_NAME PS_NAME, " + 
					"PROXY_SERV_URI PS_URI," + 
					"provider," + 
					"TEXT_ATTRIBUTE1," + 
					"TEXT_ATTRIBUTE2," + 
					"TEXT_ATTRIBUTE3," +
					"PROXY_SERV_NAME1," + 
					"PROXY_SERV_URI1," +
					"SERV_CODE_NAME," +
					"SA_CODE " + 
					"from DSGC_SVCGEN_TMPL where DEVE_ID = ? ";		
		} else if (SQL_GET_CUSTOMIZATION == sqlCode) {
			// Binds DP_ID at index 1 and returns that profile's customization column.
			sql = 
					"select dlp_cust from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";
		} else {
			return null;
		}
		
		if (ps == null) {
			ps = conn.prepareStatement(sql);
		}
		
		return ps;
	}
	
	/**
	 * Returns file_name from the first row among the files of the enabled header for saCode, or
	 * null when there is no such row. There is no ORDER BY, so when several files match, which one
	 * comes first is up to the database.
	 */
	public static String getSaCmptFilePathBySaCode(String saCode) throws Exception {
		PreparedStatement queryPs = null;
		ResultSet res = null;
		Connection conn = null;
		String filePath = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			
			String sql = 
					"select f.file_name from DSGC_SVCGEN_FILES_HEADER h ,DSGC_SVCGEN_FILES f\n" + 
					"where h.vid = f.vid\n" + 
					" and h.is_enable = 'Y'\n" + 
					" and h.serv_no = ?";
			queryPs = conn.prepareStatement(sql);
			queryPs.setString(1, saCode);
			res = queryPs.executeQuery();
			if (res != null && res.next()) {
				filePath = res.getString("file_name");
			}
		} finally {
			DSUtils.close(res);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
		return filePath;
	}
	
	
	
}
