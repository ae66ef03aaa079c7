/*
 * Holds the keys of named SQL statements for the notification send job and prepares a statement
 * from the text SQLLoader returns for a key.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SendNtyJobDBUtils {

	public static final String SQL_LOCK_NTY_JOB="SQL_LOCK_NTY_JOB";
	public static final String SQL_MOVE_TO_HIS="SQL_MOVE_TO_HIS";
	public static final String SQL_DEL_NTY="SQL_DEL_NTY";
	public static final String SQL_UPD_FAILED_NTY="SQL_UPD_FAILED_NTY";
	public static final String SQL_GET_LOCKED_NTY="SQL_GET_LOCKED_NTY";
	public static final String SQL_GET_COMBINE_NTY="SQL_GET_COMBINE_NTY";
	public static final String SQL_PUSH_NTY="SQL_PUSH_NTY";
	
	/**
	 * The caller owns the returned statement and must close it.
	 */
	public static PreparedStatement getSQLPreparedStatement(Connection conn,String sqlCode) throws SQLException {
		return conn.prepareStatement(SQLLoader.sql(sqlCode));
	}
}
