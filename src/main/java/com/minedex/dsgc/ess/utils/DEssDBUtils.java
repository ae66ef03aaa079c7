/*
 * Supplies prepared statements for scheduling-job data. The SQL text is not held in this class; it
 * is looked up through SQLLoader by string key.
 */
package com.minedex.dsgc.ess.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * @ClassName DEssDBUtils
 * @Description 调度任务数据操作的SQLLoader类
 */
public class DEssDBUtils {

	/**
	 * Each constant's value equals its own name and is passed as the SQLLoader key.
	 */
	public static final String SQL_LOCK_SCHEDULINGJOB="SQL_LOCK_SCHEDULINGJOB";
	public static final String SQL_GET_SCHEDULINGJOB="SQL_GET_SCHEDULINGJOB";
	public static final String SQL_UPD_SCHEDULINGJOB_W="SQL_UPD_SCHEDULINGJOB_W";
	public static final String SQL_UPD_SCHEDULINGJOB_F="SQL_UPD_SCHEDULINGJOB_F";
	public static final String SQL_GET_SCHEDULINGJOB_LIST="SQL_GET_SCHEDULINGJOB_LIST";
	public static final String SQL_INSERT_CKT="SQL_INSERT_CKT";


	/**
	 * 按SQL编码从SQLLoader加载语句并预编译.
	 *
	 * @param conn 数据库连接
	 * @param sqlCode SQLLoader中的SQL编码
	 * @return 预编译的语句
	 * @throws SQLException
	 */

	public static PreparedStatement getSchedulingJObSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		// Each call prepares a new statement on conn; the caller binds it and closes it.
		return conn.prepareStatement(SQLLoader.sql(sqlCode));
	}



}
