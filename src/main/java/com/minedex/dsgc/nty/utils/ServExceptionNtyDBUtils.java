/*
 * Prepares the rule-status update only for sqlCode 0 and returns null for any other code,
 * including both declared constants.
 */
package com.minedex.dsgc.nty.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ServExceptionNtyDBUtils {

	public static final int SQ = 1;
	public static final int SQL_INSERT_RULE_STAT = 2;

	@SuppressWarnings("resource")
	@Deprecated
	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		PreparedStatement ps = null;
		String sql = null;
		if (0 == sqlCode) {
			// Binds rule status, error message and rule id in that order; the database sets the
			// run time.
			sql = "update DSGC_MN_RULES_RUNING set RULE_STAT = ?, ERROR_MSG= ?, LAST_RUN_TIME= sysdate where RULE_ID = ?";
			if (ps == null)
				ps = conn.prepareStatement(sql);
		}
		return ps;
	}
}
