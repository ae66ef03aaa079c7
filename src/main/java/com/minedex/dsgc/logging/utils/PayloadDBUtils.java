/*
 * Holds the lookup keys for the body (BP) and header (HP) payload statements that PayloadUtils
 * runs, and prepares the SQL text SQLLoader.sql gives for a key on the caller's connection.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PayloadDBUtils {

	public final static String SQL_DEL_BODY_PAYLOAD="SQL_DEL_BODY_PAYLOAD";
	public final static String SQL_DEL_HEADER_PAYLOAD="SQL_DEL_HEADER_PAYLOAD";
	public final static String SQL_INSERT_BODY_PAYLOAD="SQL_INSERT_BODY_PAYLOAD";
	public final static String SQL_INSERT_HEADER_PAYLOAD="SQL_INSERT_HEADER_PAYLOAD";
	public final static String SQL_QUERY_BODY_PAYLOAD="SQL_QUERY_BODY_PAYLOAD";
	public final static String SQL_QUERY_HEADER_PAYLOAD="SQL_QUERY_HEADER_PAYLOAD";
	public final static String SQL_UPD_BODY_PAYLOAD="SQL_UPD_BODY_PAYLOAD";
	public final static String SQL_UPD_HEADER_PAYLOAD="SQL_UPD_HEADER_PAYLOAD";
	
	/**
	 * The caller closes the returned statement; the connection is left as it was.
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql(sqlCode));
		return retPS;
	}
	
}
