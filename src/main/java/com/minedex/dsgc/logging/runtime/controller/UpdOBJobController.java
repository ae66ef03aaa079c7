/*
 * Claims batches of job rows from the logging database and hands each claimed row to its own
 * handler thread under the base thread controller. getTaskList marks up to batchLimit rows with a
 * fresh UUID and commits that claim. It then reads the marked rows back into OBJobEntity objects.
 * getHandlerInstance wraps each such task in an UpdOBJobHandler. cleanRemainedTask runs four named
 * statements scoped to this server in one transaction, which is committed only if all four
 * succeed.
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.logging.runtime.handler.UpdOBJobHandler;
import com.minedex.dsgc.logging.utils.UpdOBJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class UpdOBJobController extends ThreadController {

	public UpdOBJobController(String controllerCode) {
		super(controllerCode);
	}

	@Override
	protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
		// Each handler gets its own random UUID, separate from the batch UUID used to claim rows
		// in getTaskList.
		String threadUUID = UUID.randomUUID().toString();
		return new UpdOBJobHandler(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected Object[] getTaskList(int batchLimit) {
		// A limit of 0 falls back to 10. A negative limit reaches the array allocation below and
		// throws NegativeArraySizeException before any database work.
		batchLimit = (batchLimit == 0) ? 10 : batchLimit;
		// Slots past the last row read stay null. For example, a limit of 10 with 3 claimed rows
		// returns 3 entities followed by 7 nulls.
		OBJobEntity[] taskList = new OBJobEntity[batchLimit];
		int i = 0;
		Connection loggingConn = null;
		PreparedStatement lockTaskPs = null;
		PreparedStatement queryPs = null;
		ResultSet taskRs = null;
		try {
			loggingConn = DSUtils.getDSGCDBConnect();
			loggingConn.setAutoCommit(false);
			// This UUID tags the rows claimed by this call, so the read-back query below only
			// returns this batch.
			String uuid = UUID.randomUUID().toString();

			// Claim a batch of jobs under a fresh UUID, then read the claimed rows back
			lockTaskPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_LOCK_OB_JOB");
			lockTaskPs.setString(1, uuid);
			lockTaskPs.setInt(2, 2);
			lockTaskPs.setInt(3, batchLimit);
			lockTaskPs.executeUpdate();
			// The claim is committed on its own, so the rows stay marked even if the read-back
			// below fails.
			loggingConn.commit();

			queryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_QUERY_OB_JOB");
			queryPs.setString(1, uuid);
			taskRs = queryPs.executeQuery();

			while (taskRs.next()) {
				OBJobEntity OBEntity = new OBJobEntity();
				OBEntity.setJobId(taskRs.getLong("JOB_ID"));
				OBEntity.setObUUID(taskRs.getString("OB_UUID"));
				OBEntity.setResTime(taskRs.getTimestamp("RES_TIME"));
				OBEntity.setStatus(taskRs.getString("STATUS"));
				OBEntity.setInvokeResult(taskRs.getString("INVOKE_RESULT"));
				OBEntity.setResult(taskRs.getString("RESULTS"));
				OBEntity.setResBodyLob(taskRs.getString("RES_BODY_LOB"));
				OBEntity.setErrorLob(taskRs.getString("ERROR_LOB"));
				OBEntity.setAttribute2(taskRs.getString("ATTRIBUE2"));
				OBEntity.setAttribute3(taskRs.getString("ATTRIBUE3"));
				OBEntity.setResMsgSize(taskRs.getDouble("RES_MSG_SIZE"));
				OBEntity.setServNO(taskRs.getString("SERV_NO"));
				OBEntity.setTrackId(taskRs.getString("TRACK_ID"));
				taskList[i] = OBEntity;
				i++;
			}
		} catch (Exception e) {
			// On any failure the exception is only printed and the partly filled array is
			// returned. Nothing here undoes a claim that was already committed.
			e.printStackTrace();
		} finally {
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
		PreparedStatement cleanExist = null;
		PreparedStatement bakNoExist = null;
		PreparedStatement delNoExist = null;
		
		try {
			dsgcConn = DSUtils.getDSGCDBConnect();
			// Autocommit is turned off so the four statements below form one transaction.
			if (dsgcConn.getAutoCommit()) {
				dsgcConn.setAutoCommit(false);
			}
			
			cleanOldTask = UpdOBJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_OBJOB_OLDTASK");
			// Only the first statement is also keyed by this controller's ctrlUUID; all four are
			// keyed by the server name.
			cleanOldTask.setString(1, ctrlUUID);
			cleanOldTask.setString(2, SystemEnvConstants.SERVER_NAME);
			cleanOldTask.executeUpdate();
			
			cleanExist = UpdOBJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_OBJOB_EXIST");
			cleanExist.setString(1, SystemEnvConstants.SERVER_NAME);
			cleanExist.setInt(2, 3);
			cleanExist.executeUpdate();
			
			bakNoExist = UpdOBJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_BAK_OBJOB_NOEXIST");
			bakNoExist.setString(1, SystemEnvConstants.SERVER_NAME);
			bakNoExist.setInt(2, 3);
			bakNoExist.executeUpdate();
			
			delNoExist = UpdOBJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_CLEAN_OBJOB_NOEXIST");
			delNoExist.setString(1, SystemEnvConstants.SERVER_NAME);
			delNoExist.setInt(2, 3);
			delNoExist.executeUpdate();						

			dsgcConn.commit();
		} catch (Exception e) {
			try {
				// If the connection could not be obtained, dsgcConn is null here; the resulting
				// exception is caught and printed by the inner catch.
				dsgcConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DSUtils.close(cleanOldTask);
			DSUtils.close(cleanExist);
			DSUtils.close(bakNoExist);
			DSUtils.close(delNoExist);
			DSUtils.close(dsgcConn);
		}
		
	}

}
