/*
 * Names the SQL statements used by the logging code and the 1-based column positions of
 * RPT_ATTRIBUTE and RPT_DATA rows, and builds PreparedStatements from those names. Every builder
 * passes the key to SQLLoader.sql, prepares the text on the connection it is given and returns the
 * statement open, so the caller closes it. None of them opens, commits or closes the connection.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.sql.SQLLoader;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LoggingDBUtils {

	// RPT_ATTRIBUTE表字段编号
	public final static int MESSAGE_ID=1;
	/**
	 * Attribute positions run from 1 (MESSAGE_ID) to 18 (ERROR_DETAILS) with no gaps.
	 */
	public final static int DB_TIMESTAMP=2;
	public final static int LOCALHOST_TIMESTAMP=3;	
	public final static int HOST_NAME=4;
	public final static int STATE=5;	
	public final static int NODE=6;	
	public final static int PIPELINE_NAME=7;
	public final static int STAGE_NAME=8;
	public final static int INBOUND_SERVICE_NAME=9;
	public final static int INBOUND_SERVICE_URI=10;
	public final static int INBOUND_OPERATION=11;
	public final static int OUTBOUND_SERVICE_NAME=12;
	public final static int OUTBOUND_SERVICE_URI=13;
	public final static int OUTBOUND_OPERATION=14;
	public final static int MSG_LABELS=15;
	public final static int ERROR_CODE=16;
	public final static int ERROR_REASON=17;
	public final static int ERROR_DETAILS=18;

	// RPT_DATA表字段编号
	public final static int MSG_DATA_TYPE=2;
	/**
	 * RPT_DATA positions start at 2 and reuse numbers from the attribute list (MSG_DATA_TYPE and
	 * DB_TIMESTAMP are both 2), so a constant only has meaning against the table it is listed
	 * under.
	 */
	public final static int MSG_DATA_ENCODING=3;
	public final static int MSG_DATA_VALUE=4;
	
	
	/**
	 * These values are lookup keys for SQLLoader.sql, each equal to its own constant name, not SQL
	 * text.
	 */
	public final static String SQL_GET_MSG_ID_LIST="SQL_GET_MSG_ID_LIST";
	public final static String SQL_GET_RPT_ATTRIBUTE="SQL_GET_RPT_ATTRIBUTE";
	public final static String SQL_GET_RPT_DATA="SQL_GET_RPT_DATA";
	public final static String SQL_BAK_RPT_ATTRIBUTE="SQL_BAK_RPT_ATTRIBUTE";
	public final static String SQL_BAK_RPT_DATA="SQL_BAK_RPT_DATA";
	public final static String SQL_BAK_ORACLE_DATA="SQL_BAK_ORACLE_DATA";
	public final static String SQL_DEL_RPT_ATTRIBUTE="SQL_DEL_RPT_ATTRIBUTE";
	public final static String SQL_DEL_RPT_DATA="SQL_DEL_RPT_DATA";
	public final static String SQL_INST_INSERT="SQL_INST_INSERT";
	public final static String SQL_ADD_PROCESS_FLG = "SQL_ADD_PROCESS_FLG";
	public final static String SQL_DEL_PROCESS_FLG = "SQL_DEL_PROCESS_FLG";
	public final static String SQL_CLEAN_PROCESS_FLG="SQL_CLEAN_PROCESS_FLG";
	public final static String SQL_DEL_PROCESS_FLG1 = "SQL_DEL_PROCESS_FLG1";
	public final static String SQL_INSERT_OUTBOUND="SQL_INSERT_OUTBOUND";

	public final static String SQL_INT_OB_JOB="SQL_INT_OB_JOB";
	public final static String SQL_INT_OB_JOB1="SQL_INT_OB_JOB1";
	public final static String SQL_INT_INSTANCE_JOB="SQL_INT_INSTANCE_JOB";
	public final static String SQL_INT_INSTANCE_JOB1="SQL_INT_INSTANCE_JOB1";

	public final static String SQL_V1_INST_INSERT="SQL_V1_INST_INSERT";
	public final static String SQL_V1_INSERT_OUTBOUND="SQL_V1_INSERT_OUTBOUND";

	public final static String SQL_GET_CSM_NAME_BY_CMS_CODE="SQL_GET_CSM_NAME_BY_CMS_CODE";

	public final static String SQL_GET_API_MSG_BY_PATH="SQL_GET_API_MSG_BY_PATH";
	public final static String SQL_INSERT_API_LOG_INSTANCE = "SQL_INSERT_API_LOG_INSTANCE";
	public final static String SQL_INSERT_API_LOG_PAYLOAD = "SQL_INSERT_API_LOG_PAYLOAD";
	
	//测试
	public static void main(String[] args) {
		// Only opens a connection through DSUtils and does nothing further with it.
		DSUtils.getSoaInfraDBConnect();
	}
	
	
	
	/**
	 * Does the same lookup and prepare as getSQLPreparedStatement; only the key decides which
	 * statement comes back.
	 */
	public static PreparedStatement getV1SQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql(sqlCode));
		return retPS;
	}
	
	
	/**
	 * Prepares the statement stored under SQL_INSERT_ERROR and asks the driver to report the PL_ID
	 * column as a generated key, so after executeUpdate the caller can read the new PL_ID from
	 * getGeneratedKeys().
	 */
	public static PreparedStatement getInsertErrorPS(Connection conn) throws SQLException {
		String[] columnTitle=new String[1];
		columnTitle[0] = "PL_ID";
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql("SQL_INSERT_ERROR"), columnTitle);
		return retPS;
	}
	
	
	
	public static PreparedStatement getSQLPreparedStatement(Connection conn, String sqlCode) throws SQLException {
		PreparedStatement retPS = conn.prepareStatement(SQLLoader.sql(sqlCode));
		return retPS;
	}
	
}
