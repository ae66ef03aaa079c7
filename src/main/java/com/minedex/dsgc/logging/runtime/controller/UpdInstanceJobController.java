/*
 * Claims instance-update jobs from the DSGC database for UpdInstanceJobHandler workers and clears
 * leftover jobs. getTaskList stamps up to batchLimit jobs with a per-call UUID, this controller's
 * ctrlUUID and the server name, and commits that claim. It then loads every row carrying that UUID
 * into InstanceJobEntity objects. cleanRemainedTask runs four statements keyed by the server name
 * in one transaction.
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.runtime.handler.UpdInstanceJobHandler;
import com.minedex.dsgc.logging.utils.UpdInstJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class UpdInstanceJobController extends ThreadController {


	public UpdInstanceJobController(String controllerCode) {
		super(controllerCode);
	}

	@Override
	protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
		String threadUUID= UUID.randomUUID().toString();
		return new UpdInstanceJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
	}

	@Override
	protected Object[] getTaskList(int batchLimit) {
		
		// Zero becomes 10, which is used both as the array length and as the lock statement's last
		// parameter.
		batchLimit = batchLimit==0?10:batchLimit;
		InstanceJobEntity[] taskList = new InstanceJobEntity[batchLimit];
		
		Connection loggingConn = null;
		PreparedStatement lockTaskPs = null;
		PreparedStatement queryPs = null;
		ResultSet taskRs = null;
		
		try {
			loggingConn = DSUtils.getDSGCDBConnect();
			loggingConn.setAutoCommit(false);
			// The per-call UUID identifies this batch alone, while ctrlUUID and SERVER_NAME are
			// also bound to the claim.
			String uuid = UUID.randomUUID().toString();
			lockTaskPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,"SQL_LOCK_INST_JOB");
			lockTaskPs.setString(1, uuid);
			lockTaskPs.setString(2, this.ctrlUUID);
			lockTaskPs.setString(3, SystemEnvConstants.SERVER_NAME);
			lockTaskPs.setInt(4, 2);
			lockTaskPs.setInt(5, batchLimit);
			lockTaskPs.executeUpdate();
			// Committing before the query keeps the claim even if reading the rows fails
			// afterward; the same connection then reads the claim back.
			loggingConn.commit();
			
			queryPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_QUERY_INST_JOB");
			queryPs.setString(1, uuid);
			taskRs = queryPs.executeQuery();
			int i = 0;
			while(taskRs.next()) {
				InstanceJobEntity instEntity = new InstanceJobEntity();
				// Columns are read by name, so a renamed column raises an SQLException, and the
				// method then returns the jobs built so far.
				instEntity.setJobId(taskRs.getLong("JOB_ID"));
				instEntity.setTrackId(taskRs.getString("TRACK_ID"));
				instEntity.setRunTimes(taskRs.getInt("RUN_TIMES"));
				instEntity.setInstStatus(taskRs.getString("INST_STATUS"));
				instEntity.setBizStatusDtl(taskRs.getString("BIZ_STATUS_DTL"));
				instEntity.setEndTime(taskRs.getTimestamp("END_TIME"));
				instEntity.setObLob(taskRs.getString("OB_LOB"));
				instEntity.setResults(taskRs.getString("RESULTS"));
				instEntity.setInvokeResult(taskRs.getString("INVOKE_RESULT"));
				instEntity.setResTime(taskRs.getTimestamp("RES_TIME"));
				instEntity.setAttribute2(taskRs.getString("ATTRIBUE2"));
				instEntity.setAttribute3(taskRs.getString("ATTRIBUE3"));
				instEntity.setMsgSize(taskRs.getDouble("MSG_SIZE"));
				instEntity.setMsgSize(taskRs.getDouble("MSG_SIZE"));
				instEntity.setBizKey2(taskRs.getString("BIZ_KEY2"));
				instEntity.setMsgnum1(taskRs.getLong("MSG_NUM1"));
				// Unfilled slots stay null: with a limit of 10 and 4 matching rows, slots 4 to 9
				// are null.
				taskList[i] = instEntity;
				i++;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return taskList;
		}finally {
			DSUtils.close(lockTaskPs);
			DSUtils.close(taskRs);
			DSUtils.close(queryPs);
			DSUtils.close(loggingConn);
		}
		return taskList;
	}

	@Override
	public void cleanRemainedTask() {
		Connection dsgcConn = null;
		PreparedStatement cleanOldTask = null;
		PreparedStatement cleanExist =null;
		PreparedStatement bakNoExist = null;
		PreparedStatement delNoExist = null;
		try {
			dsgcConn = DSUtils.getDSGCDBConnect();
			// Auto-commit is turned off so that all four statements commit together at the end or
			// roll back together.
			if(dsgcConn.getAutoCommit()) {
				dsgcConn.setAutoCommit(false);
			}
			// This first step is the only one that binds ctrlUUID as well as the server name.
			cleanOldTask = UpdInstJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_INSTJOB_OLDTASK");
			cleanOldTask.setString(1, this.ctrlUUID);
			cleanOldTask.setString(2, SystemEnvConstants.SERVER_NAME);
			cleanOldTask.executeUpdate();
			
			cleanExist = UpdInstJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_INSTJOB_EXIST");
			cleanExist.setString(1, SystemEnvConstants.SERVER_NAME);
			cleanExist.setInt(2, 3);
			cleanExist.executeUpdate();
			
			// The BAK statement runs before the delete that uses the same server name and value 3,
			// and both run in the one transaction.
			bakNoExist = UpdInstJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_BAK_INSTJOB_NOEXIST");
			bakNoExist.setString(1, SystemEnvConstants.SERVER_NAME);
			bakNoExist.setInt(2, 3);
			bakNoExist.executeUpdate();
			
			delNoExist = UpdInstJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_INSTJOB_NOEXIST");
			delNoExist.setString(1, SystemEnvConstants.SERVER_NAME);
			delNoExist.setInt(2, 3);
			delNoExist.executeUpdate();
			dsgcConn.commit();
		}catch (Exception e) {
			// Any failure rolls back every step; a rollback error is only printed, and the method
			// returns normally.
			try {
				dsgcConn.rollback();
			}catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		}finally {
			DSUtils.close(cleanOldTask);
			DSUtils.close(cleanExist);
			DSUtils.close(bakNoExist);
			DSUtils.close(delNoExist);
			DSUtils.close(dsgcConn);
		}
		return;
	}
}
