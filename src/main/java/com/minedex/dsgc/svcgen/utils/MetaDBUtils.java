/*
 * Prepares one of the two metadata lookups, chosen by an int code; any other code returns null.
 */
package com.minedex.dsgc.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MetaDBUtils {

	public static final int SQL_GET_DPL_METAS = 1;
	public static final int SQL_GET_SERVNO_CHG_LIST = 2;

	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql = null;

		// Code 1 binds META_ITEM at index 1; code 2 takes no parameters and reads the whole
		// DSGC_SERVNO_CHG table.
		if (SQL_GET_DPL_METAS == sqlCode) {
			// 按元数据项查询部署相关表配置
			sql = "select TBL_NAME,WHERE_CASE from DSGC_DPL_METAS where META_ITEM = ?";
		} else if (SQL_GET_SERVNO_CHG_LIST == sqlCode) {
			// 查询服务编号变更相关表配置
			sql = "select TBL_NAME,SERV_NO_COL,LUB_COL,LUB_DATE_COL,OVN_COL from DSGC_SERVNO_CHG";
		} else {
			return null;
		}

		if (ps == null) {
			ps = conn.prepareStatement(sql);
		}

		return ps;
	}

}
