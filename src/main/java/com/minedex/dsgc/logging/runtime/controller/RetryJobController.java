/*
 * Fetches retry jobs from the DSGC database for RetryJobHandler workers in two steps. It first
 * stamps up to batchLimit jobs with a fresh UUID and status "R" and commits that, then reads back
 * the jobs carrying that UUID. cleanRemainedTask does nothing.
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.RetryJobEntity;
import com.minedex.dsgc.logging.runtime.handler.RetryJobHandler;
import com.minedex.dsgc.logging.utils.RetryJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class RetryJobController  extends  ThreadController{	

	
	public RetryJobController(String controllerCode) {
		super(controllerCode);
	}

	@Override
	protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
		String threadUUID= UUID.randomUUID().toString();
		return new RetryJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
	}

	@Override
	protected Object[] getTaskList(int batchLimit) {

		// A zero limit is replaced by 10 for both the array size and the lock statement.
		batchLimit = batchLimit==0?10:batchLimit;
		RetryJobEntity[] taskList = new RetryJobEntity[batchLimit];

		Connection loggingConn = null;
		PreparedStatement lockTaskPs = null;
		PreparedStatement queryPs = null;
		ResultSet taskRs = null;

		try {
			loggingConn = DSUtils.getDSGCDBConnect();
			loggingConn.setAutoCommit(false);
			// A new UUID per call keeps this batch's rows apart from those claimed by other calls.
			String uuid = UUID.randomUUID().toString();
			lockTaskPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn,"SQL_LOCK_RETRY_JOB");
			lockTaskPs.setString(1, uuid);
			lockTaskPs.setString(2, "R");
			lockTaskPs.setInt(3, batchLimit);
			lockTaskPs.executeUpdate();
			// The claim is committed before the query, so it is kept even if reading the rows then
			// fails.
			loggingConn.commit();
			
			queryPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_GET_RETRY_LIST");
			queryPs.setString(1, uuid);
			taskRs = queryPs.executeQuery();
			int i = 0;
			while(taskRs.next()) {
				RetryJobEntity retryJobE = new RetryJobEntity();
				retryJobE.setJobId(taskRs.getString("JOB_ID"));
				retryJobE.setTrackId(taskRs.getString("TRACK_ID"));
				retryJobE.setRetrySystem(taskRs.getString("RETRY_SYSTEM"));
				// Slots past the rows read stay null: a limit of 0 with 3 jobs gives 10 slots, of
				// which 3 are filled.
				taskList[i] = retryJobE;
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
		return;
	}
}
