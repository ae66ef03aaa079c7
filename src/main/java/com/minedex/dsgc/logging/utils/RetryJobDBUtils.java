/*
 * Collects the lookup keys for the retry job statements and prepares, on the caller's connection,
 * the SQL that SQLLoader.sql maps each key to.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RetryJobDBUtils {

	/**
	 * Each constant's value equals its name and serves as a key into SQLLoader, not as SQL text.
	 */
	public final static String SQL_GET_RETRY_LIST = "SQL_GET_RETRY_LIST";
	public final static String SQL_GET_RETRY_CHANGE_STATUS = "SQL_GET_RETRY_CHANGE_STATUS";
	public final static String SQL_LOCK_RETRY_JOB = "SQL_LOCK_RETRY_JOB";
	public final static String SQL_UPD_RETRY_INST = "SQL_UPD_RETRY_INST";
	public final static String SQL_UPD_RETRY_JOB = "SQL_UPD_RETRY_JOB";
	
	public final static String SQL_RETRY_JOB_GETRETRYINFO = "SQL_RETRY_JOB_GETRETRYINFO";
	public final static String SQL_RETRY_JOB_GETPLHEADERINFO = "SQL_RETRY_JOB_GETPLHEADERINFO";
	public final static String SQL_RETRY_JOB_GETPLBODYINFO = "SQL_RETRY_JOB_GETPLBODYINFO";	
	public final static String SQL_RETRY_JOB_GETSERVICEINFO = "SQL_RETRY_JOB_GETSERVICEINFO";
	
	/**
	 * Returns the statement open for the caller to bind, run and close.
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql(sqlCode));
		return retPS;
	}
	
}
