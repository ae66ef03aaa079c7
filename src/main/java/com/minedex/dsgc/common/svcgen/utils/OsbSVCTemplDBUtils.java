/*
 * Prepares template-configuration and customization queries chosen by integer code, and looks up
 * one generated file name for a service code. getSQLPreparedStatement leaves binding and closing
 * to the caller. getSaCmptFilePathBySaCode instead opens its own connection through DSUtils, runs
 * its query, and closes the result set, statement and connection in its finally block.
 */
package com.minedex.dsgc.common.svcgen.utils;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OsbSVCTemplDBUtils {
	
	public static final int SQL_GET_TMPL_CFG = 1;
	public static final int SQL_GET_OB_HEADER_CFG = 2;
	public static final int SQL_GET_CUSTOMIZATION = 3;
	
	
	public static PreparedStatement getSQLPreparedStatement(Connection conn,int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql=null;
    	if(SQL_GET_TMPL_CFG==sqlCode) {
    		// Binds DEVE_ID. The aliases rename the stored columns, so readers of the result use
    		// names such as PROJ_NAME, WSDL_URI and PS_NAME. TEXT_ATTRIBUTE1-3 appear twice, once
    		// aliased and once under their own names.
    		sql="select DEVE_ID,SERV_NO,flag TMPL_CODE_FLAG,PROJECT_DIRE PROJ_NAME,INTERFACE_DIRE SUB_PROJ_NAME,TEXT_ATTRIBUTE1 WSDL_URI,TEXT_ATTRIBUTE2 WSDL_UN,TEXT_ATTRIBUTE3 WSDL_PW,WSDL_NAME WSDL_FN,PORT PORT_NAME,BUSI_SERV_NAME BS_NAME,BUSI_SERV_URI BS_URI,VISIT_USER_NAME USER_NAME,VISIT_USER_PSWD PASSWD,PIPE_NAME PL_NAME,PROXY_SERV_NAME PS_NAME, PROXY_SERV_URI PS_URI,provider,TEXT_ATTRIBUTE1,TEXT_ATTRIBUTE2,TEXT_ATTRIBUTE3,PROXY_SERV_NAME1,PROXY_SERV_URI1,SERV_CODE_NAME,SA_CODE from DSGC_SVCGEN_TMPL where DEVE_ID = ? ";
    	}else if(SQL_GET_CUSTOMIZATION==sqlCode) {
    		// Binds DP_ID and reads that profile's dlp_cust column.
    		sql="select dlp_cust from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?";
    	}else {
    		return null;
    	}
		if(ps==null) {
			  ps = conn.prepareStatement(sql);
		}
		
		return ps;
	}
	
	
	public static String getSaCmptFilePathBySaCode(String saCode) throws Exception {
		PreparedStatement queryPs = null;
		ResultSet res = null;
		Connection conn = null;
		String filePath = null;
		
		try {
			conn = DSUtils.getDSGCDBConnect();
			String sql = "select f.file_name from dsgc_svcgen_files_header h ,dsgc_svcgen_files f\n" + 
					"where h.vid = f.vid\n" + 
					" and h.is_enable = 'Y'\n" + 
					" and h.serv_no = ?";
			queryPs= conn.prepareStatement(sql);
			queryPs.setString(1, saCode);
			res = queryPs.executeQuery();
			// Reads only the first row, and with no ORDER BY the row picked among several enabled
			// headers depends on the database. With no row, the method returns null.
			if(res!=null && res.next()) {
				filePath = res.getString("file_name");
			}
		}finally {
			DSUtils.close(res);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
		
		
		return filePath;
	}
}
