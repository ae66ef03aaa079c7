/*
 * Claims message GUIDs from the SOA infrastructure database for ParseLoggingHandler workers and
 * tags each claim with this controller's ctrlUUID and the server name. getTaskList reads up to
 * batchLimit GUIDs and, on the same connection, records a process flag for each one. stoped runs a
 * delete keyed by this ctrlUUID, and cleanRemainedTask runs a cleanup keyed by the server name and
 * ctrlUUID. The SQL texts themselves are looked up by key through LoggingDBUtils.
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.runtime.handler.ParseLoggingHandler;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class ParseLoggingController extends ThreadController {
	

	private final static String SQL_GET_MSG_ID_LIST = "SQL_GET_MSG_ID_LIST";
	private final static String SQL_ADD_PROCESS_FLG = "SQL_ADD_PROCESS_FLG";
	private final static String SQL_DEL_PROCESS_FLG1 = "SQL_DEL_PROCESS_FLG1";
	private final static String SQL_CLEAN_PROCESS_FLG = "SQL_CLEAN_PROCESS_FLG";
	
	public ParseLoggingController(String controllerCode) {
		super(controllerCode);
	}

	@Override
	protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
		String threadUUID= UUID.randomUUID().toString();
		return new ParseLoggingHandler(this.controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected  Object[] getTaskList(int batchLimit) {
		Connection soaInfraConn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement addProcessPs = null;
		// The array is sized to batchLimit, so slots past the rows returned stay null: asking for
		// 5 and finding 2 gives two GUIDs followed by three nulls.
		String[] taskArray = new String[batchLimit];
		try{
			soaInfraConn = DSUtils.getSoaInfraDBConnect();
			ps = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, SQL_GET_MSG_ID_LIST);
			ps.setInt(1, batchLimit);
			rs = ps.executeQuery();
			addProcessPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, SQL_ADD_PROCESS_FLG);
			int i=0;
			while (rs.next()) {
				String msgGuid = rs.getString(1);
				taskArray[i] = msgGuid;
				addProcessPs.setString(1, msgGuid);
				addProcessPs.setString(2, this.ctrlUUID);
				addProcessPs.setString(3, SystemEnvConstants.SERVER_NAME);
				addProcessPs.addBatch();
				i++;
			}
			// The flags are sent in one batch only after every row has been read, so a failure
			// before this point leaves no flags written while the GUIDs read so far are still
			// returned.
			addProcessPs.executeBatch();
			// Commits only when the connection is not in auto-commit mode, because in that mode
			// the batch is already saved.
			if(!soaInfraConn.getAutoCommit()) {
				soaInfraConn.commit();
			}
		}catch (Exception e) {
			e.printStackTrace();
			return taskArray;
		}finally {
			DSUtils.close(rs);
			DSUtils.close(ps);
			DSUtils.close(addProcessPs);
			DSUtils.close(soaInfraConn);
		}
		return taskArray;
	}
	
	@Override
	protected void stoped(){
		Connection soaInfraConn = null;
		PreparedStatement delProcessPs = null;
		try{
			soaInfraConn = DSUtils.getSoaInfraDBConnect();
			delProcessPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, SQL_DEL_PROCESS_FLG1);
			// Binds only ctrlUUID, unlike cleanRemainedTask, which also binds the server name.
			delProcessPs.setString(1, this.ctrlUUID);
			delProcessPs.executeUpdate();
			if(!soaInfraConn.getAutoCommit()) {
				soaInfraConn.commit();
			}
		}catch (Exception e) {
			// On failure the delete is rolled back and any rollback error is printed; the stop
			// itself never throws.
			try {
				soaInfraConn.rollback();
			}catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		}finally {
			DSUtils.close(delProcessPs);
			DSUtils.close(soaInfraConn);
		}
	}
	

	public void cleanRemainedTask() {
		Connection soaInfraConn = null;
		PreparedStatement delProcessPs = null;
		try{
			soaInfraConn = DSUtils.getSoaInfraDBConnect();
			delProcessPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, SQL_CLEAN_PROCESS_FLG);
			delProcessPs.setString(1, SystemEnvConstants.SERVER_NAME);
			delProcessPs.setString(2, this.ctrlUUID);
			delProcessPs.executeUpdate();
			if(!soaInfraConn.getAutoCommit()) {
				soaInfraConn.commit();
			}
		}catch (Exception e) {
			try {
				soaInfraConn.rollback();
			}catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		}finally {
			DSUtils.close(delProcessPs);
			DSUtils.close(soaInfraConn);
		}
		return;
	}
	
	
}
