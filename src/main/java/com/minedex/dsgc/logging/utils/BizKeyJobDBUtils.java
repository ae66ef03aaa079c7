/*
 * Holds the lookup keys for the business-key job statements and turns a key into a
 * PreparedStatement on the caller's connection by fetching its SQL text through SQLLoader.sql.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BizKeyJobDBUtils {

	public final static String SQL_INSERT_BIZKEYJOB="SQL_INSERT_BIZKEYJOB";
	public final static String SQL_LOCK_JOB_TASK="SQL_LOCK_JOB_TASK";
	public final static String SQL_QUERY_JOB_TASK="SQL_QUERY_JOB_TASK";
	public final static String SQL_DEL_JOB_TASK="SQL_DEL_JOB_TASK";
	public final static String SQL_BAK_JOB_FAILED="SQL_BAK_JOB_FAILED";
	public final static String SQL_INSERT_BIZKEY="SQL_INSERT_BIZKEY";
	public final static String SQL_QUERY_REQBODY="SQL_QUERY_REQBODY";
	public final static String SQL_QUERY_RESBODY="SQL_QUERY_RESBODY";

	
	
	/**
	 * The statement comes back open for the caller to bind, run and close; the connection is
	 * neither opened nor closed here.
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql(sqlCode));
		return retPS;
	}
	
}
