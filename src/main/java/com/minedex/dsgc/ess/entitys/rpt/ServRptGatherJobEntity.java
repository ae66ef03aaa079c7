/*
 * Turns per-service call records into report rows kept at five levels of time detail, all through
 * the one connection passed in. Each run builds a task list from stored rollback tasks plus tasks
 * found in the job window. For each task (client, service, creation hour) it totals that hour's
 * calls, covering counts, cost, message number and size. It writes the hour row, then folds the
 * change into four coarser rows. The whole list is written back at the end, and a process-state
 * check can stop the loop early.
 */
package com.minedex.dsgc.ess.entitys.rpt;

import com.minedex.dsgc.common.process.ExecuteProcess;
import com.minedex.dsgc.common.process.runtime.ProcessAliveInfo;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.entitys.rpt.bean.RPCountBean;
import com.minedex.dsgc.ess.entitys.rpt.bean.RPTaskBean;
import com.minedex.dsgc.ess.utils.RptGatherJobDBUtils;
import com.minedex.dsgc.ess.utils.RptGatherJobReBackUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Reads its job window, group and controller key from the inherited DEssJobEntity state
 * (dessBeginTimeInMills, dessEndTimeInMills, getSjobGroup, getSjobCtrler).
 */
public class ServRptGatherJobEntity extends DEssJobEntity {
	
	/**
	 * Random per instance, and the factory makes an instance per run. It keys this run's rollback
	 * rows, which the next run reads back and deletes because their UUID differs from its own.
	 */
	private String jobUID = UUID.randomUUID().toString();
	/**
	 * 172800000 ms is 2 × 24 × 3600 × 1000, that is 48 hours. getRpTaskList widens the window
	 * start by this much on both sides for the third and fourth parameters of statement 4.
	 */
	private static long diffDaysInMills = 172800000L;
	
	@Override
	protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception{
		boolean res = true;
		List<RPTaskBean> taskList = getRpTaskList(exeSJConn);
		Iterator<RPTaskBean> iter = taskList.iterator();
		while (iter.hasNext()) {
			// The check runs before each task is taken, the first one included. A null map or no
			// entry for this controller lets the loop go on.
			if(ProcessAliveInfo.processMap != null) {
				ExecuteProcess eprocess = ProcessAliveInfo.processMap.get(getSjobCtrler());
				if(eprocess != null) {
					int procStat = eprocess.getStat();
					if( 1 != procStat) {
						res = false;
						break;
					}
				}
			}
			
			RPTaskBean t = iter.next();
			startRpGather(exeSJConn, t);
		}
		
		// Stored rollback tasks of earlier runs of this group, read back above, are deleted before
		// the whole task list is written back. Tasks skipped by an early stop remain in that list.
		RptGatherJobReBackUtils.delReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
		// Every task in the list is stored under this run's jobUID: gathered ones, ones
		// startRpGather deferred, and ones never reached.
		RptGatherJobReBackUtils.addReBackGather(taskList, exeSJConn, jobUID, getSjobGroup());
		return res;
	}
	
	/**
	 * Collects the pending rollback tasks together with the tasks found in the
	 * current job window, skipping duplicates.
	 */
	private List<RPTaskBean> getRpTaskList( Connection exeSJConn) throws Exception{
		
		PreparedStatement getCurTaskPs = null;
		ResultSet getCurTaskRs = null;
		List<RPTaskBean> rptl = null;
		try {
			// sd and ed bound the job window. partSD and partED span begin − 48h to begin + 48h,
			// so from 10:00 on one day they run from 10:00 two days earlier to 10:00 two days
			// later.
			Timestamp sd = new Timestamp(dessBeginTimeInMills);
			Timestamp ed = new Timestamp(dessEndTimeInMills);
			Timestamp partSD = new Timestamp(dessBeginTimeInMills - diffDaysInMills);
			Timestamp partED = new Timestamp(dessBeginTimeInMills + diffDaysInMills);
			
			// Rollback tasks go into the list first. Rows from the window query are then merged in
			// through addWithNoRepicat.
			rptl = RptGatherJobReBackUtils.getReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
		
			getCurTaskPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 4);
			getCurTaskPs.setTimestamp(1, sd);
			getCurTaskPs.setTimestamp(2, ed);
			getCurTaskPs.setTimestamp(3, partSD);
			getCurTaskPs.setTimestamp(4, partED);
			getCurTaskRs = getCurTaskPs.executeQuery();
			while(getCurTaskRs.next()) {
				RPTaskBean rtb = new RPTaskBean();
				rtb.setClient(getCurTaskRs.getString("REQ_FROM"));
				rtb.setServNo(getCurTaskRs.getString("SERV_NO"));
				
				String instStats = getCurTaskRs.getString("INST_STATUS");
				// Only INST_STATUS "2" marks a task for rollback handling. Every other status
				// leaves the flag at whatever the new bean holds.
				if( "2".equals(instStats)) {
					rtb.setNeedReback(1);
				}
				
				
				Calendar cd = Calendar.getInstance();
				// Calendar uses the default time zone. Its months count from 0, hence the +1, so a
				// March creation date gives month 3.
				cd.setTimeInMillis(getCurTaskRs.getTimestamp("CREATION_DATE").getTime());
				rtb.setYear(cd.get(Calendar.YEAR));
				rtb.setMonth(cd.get(Calendar.MONTH) +1);
				rtb.setDay(cd.get(Calendar.DAY_OF_MONTH));
				rtb.setHour(cd.get(Calendar.HOUR_OF_DAY));
				// This is the time the task was found, not the row's creation time. startRpGather
				// measures its 30-minute delay from this value.
				rtb.setCreationDateInMills(System.currentTimeMillis());
				RptGatherJobReBackUtils.addWithNoRepicat(rptl,rtb);
			}
		}finally {
			DSUtils.close(getCurTaskRs);
			DSUtils.close(getCurTaskPs);
		}
		
		return rptl;
		
	}
	
	private void startRpGather(Connection exeSJConn,RPTaskBean t)throws Exception {
		PreparedStatement gPs = null;
		ResultSet gResultSet = null;
		try {
			// Tasks with flag 0 run at once. Tasks with flag 1 run only once more than 1800000 ms
			// (30 minutes) have passed since creationDateInMills, so a flag-1 task found in this
			// run is skipped now but still stored at the end of exeSchedulingJob. Any other flag
			// value is never gathered here.
			if(t.getNeedReback() == 0 ||(t.getNeedReback() == 1 &&  (System.currentTimeMillis() - t.getCreationDateInMills()) > 1800000L  ) ) {
				gPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 5);
				gPs.setString(1, t.getServNo());
				
				Calendar hour = Calendar.getInstance();
				// Zeroing first clears seconds and milliseconds, and minutes are set to 0 below, so
				// the timestamp falls exactly on the hour.
				hour.setTimeInMillis(0);
				hour.set(Calendar.YEAR, t.getYear());
				hour.set(Calendar.MONTH, t.getMonth()-1);
				hour.set(Calendar.DAY_OF_MONTH, t.getDay());
				hour.set(Calendar.HOUR_OF_DAY, t.getHour());
				hour.set(Calendar.MINUTE, 0);
				
				Timestamp hourStart = new Timestamp(hour.getTimeInMillis());
				// The end lies 3600001 ms after the start, for example 10:00:00.000 to
				// 11:00:00.001.
				Timestamp hourEnd = new Timestamp(hour.getTimeInMillis() + 3600000L +1L);
				gPs.setTimestamp(2, hourStart);
				gPs.setTimestamp(3, hourEnd);
				gPs.setString(4, t.getClient());
				
				gResultSet = gPs.executeQuery();
				// Totals build up across every row of the hour. With no rows the bean still goes
				// to updateRP as constructed.
				RPCountBean rcb = new RPCountBean();
				String instStatus;
				long msgNumTemp ;
				double msgSizeTemp ;
				long costTemp ;
				Timestamp startTime;
				Timestamp endTime;
				while (gResultSet.next()) {
					instStatus = gResultSet.getString("INST_STATUS");
					msgNumTemp = gResultSet.getLong("msg_num");
					msgSizeTemp = gResultSet.getDouble("msg_size");
					startTime = gResultSet.getTimestamp("START_TIME");
					endTime = gResultSet.getTimestamp("END_TIME");
					costTemp = 0;
					// Cost is END_TIME minus START_TIME in milliseconds. It is 0 when either one
					// is null.
					if(startTime != null && endTime != null) {
						costTemp = endTime.getTime()-startTime.getTime();
					}
					
					rcb.setTotalTimes(rcb.getTotalTimes() +1 );
					// Any status other than "1", null included, counts as a failure.
					if(!"1".equals(instStatus)) {
						rcb.setTotalTimesF(rcb.getTotalTimesF() +1 );
					}
					// The success count is always total minus failures, recomputed after each row.
					rcb.setTotalTimesS(rcb.getTotalTimes() - rcb.getTotalTimesF());
					
					if(rcb.getMaxCost()<costTemp) {
						rcb.setMaxCost(costTemp);
					}
					// A minimum of 0 is taken as not yet set, so the next row's value replaces it.
					// The same rule holds for message size and number below.
					if((rcb.getMinCost() > costTemp) ||  rcb.getMinCost() == 0) {
						rcb.setMinCost(costTemp);
					}
					rcb.setAllCost(rcb.getAllCost()+costTemp);
					
					if(rcb.getMaxMsgSize() < msgSizeTemp ) {
						rcb.setMaxMsgSize(msgSizeTemp);
					}
					if((rcb.getMinMsgSize() > msgSizeTemp)  || rcb.getMinMsgSize() ==0 ) {
						rcb.setMinMsgSize(msgSizeTemp);
					}
					rcb.setAllMsgSize(rcb.getAllMsgSize() + msgSizeTemp);
					
					if(rcb.getMaxMsgNum() < msgNumTemp) {
						rcb.setMaxMsgNum(msgNumTemp);
					}
					if((rcb.getMinMsgNum() > msgNumTemp) || rcb.getMinMsgNum() == 0 ) {
						rcb.setMinMsgNum(msgNumTemp);
					}
					rcb.setAllMsgNum(rcb.getAllMsgNum() + msgNumTemp);
					
				}
				// Runs even when the hour had no rows.
				updateRP(rcb,exeSJConn,t);
			}
			
		}finally {
			DSUtils.close(gResultSet);
			DSUtils.close(gPs);
		}
	}
	
	/**
	 * Brings the hour row (level 5) in line with rcbNew, then adds the same change to levels 4, 3,
	 * 2 and 1. Re-gathering an hour moves the coarser rows only by what changed. For example, an
	 * hour row at 10 calls that now counts 12 gives a diff of 2, so a day row at 100 becomes 102.
	 */
	private void updateRP(RPCountBean rcbNew , Connection exeSJConn,RPTaskBean t)throws Exception {
		
		RPCountBean rcbOld = new RPCountBean();
		RPCountBean rcbDiff  = null;
		// The hour level must come first, because rcbDiff is set only here and every later level
		// uses it.
		String queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 5,t);
		if("0".equals(queryRes)) {
			rcbDiff = rcbNew;
			insertRPCountToDB(rcbNew, exeSJConn, 5, t);
		}else {
			rcbDiff = new RPCountBean();
			// Counts and sums become new minus old, so they may be negative.
			rcbDiff.setTotalTimes(  rcbNew.getTotalTimes() - rcbOld.getTotalTimes() );
			rcbDiff.setTotalTimesF( rcbNew.getTotalTimesF() - rcbOld.getTotalTimesF() );
			rcbDiff.setTotalTimesS( rcbNew.getTotalTimesS() - rcbOld.getTotalTimesS() );
			
			// Max and min cannot be subtracted, so they take the extreme of old and new instead.
			rcbDiff.setMaxCost( (rcbNew.getMaxCost() > rcbOld.getMaxCost()) ? rcbNew.getMaxCost() : rcbOld.getMaxCost() );
			rcbDiff.setMinCost( (rcbNew.getMinCost() < rcbOld.getMinCost()) ? rcbNew.getMinCost() : rcbOld.getMinCost() );
			rcbDiff.setAllCost( (rcbNew.getAllCost() - rcbOld.getAllCost()) );
			
			rcbDiff.setMaxMsgNum( (rcbNew.getMaxMsgNum() > rcbOld.getMaxMsgNum()) ? rcbNew.getMaxMsgNum() : rcbOld.getMaxMsgNum() );
			rcbDiff.setMinMsgNum( (rcbNew.getMinMsgNum() < rcbOld.getMinMsgNum()) ? rcbNew.getMinMsgNum() : rcbOld.getMinMsgNum() );
			rcbDiff.setAllMsgNum( (rcbNew.getAllMsgNum() - rcbOld.getAllMsgNum()) );
			
			rcbDiff.setMaxMsgSize( (rcbNew.getMaxMsgSize() > rcbOld.getMaxMsgSize()) ? rcbNew.getMaxMsgSize() : rcbOld.getMaxMsgSize() );
			rcbDiff.setMinMsgSize( (rcbNew.getMinMsgSize() < rcbOld.getMinMsgSize()) ? rcbNew.getMinMsgSize() : rcbOld.getMinMsgSize() );
			rcbDiff.setAllMsgSize( (rcbNew.getAllMsgSize() - rcbOld.getAllMsgSize()) );
			
			// Adding the diff back onto rcbOld makes the hour row's counts and sums equal
			// rcbNew's.
			updateRPCountToDB(rcbOld, rcbDiff , exeSJConn, 5, t);
		}
		
		// A fresh bean is used each time, because updateRPCountToDB writes the merged values into
		// the bean it is given.
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 4,t);
		if("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 4, t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 4, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 3,t);
		if("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 3, t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 3, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 2,t);
		if("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 2, t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 2, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 1,t);
		if("0".equals(queryRes)) {
			// Level 1 binds no year, month, day or hour, only client and service.
			insertRPCountToDB(rcbNew, exeSJConn, 1, t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 1, t);
		}
	}
	
	/**
	 * Merges rcbDiff into rcb in place, with counts and sums added and max/min kept at the
	 * extreme. It then writes the merged values and their averages with update statement kind 2.
	 */
	private void updateRPCountToDB(RPCountBean rcb , RPCountBean rcbDiff, Connection exeSJConn, int rpType,RPTaskBean t )throws Exception {
		rcb.setTotalTimes(  rcb.getTotalTimes() +  rcbDiff.getTotalTimes() );
		rcb.setTotalTimesF( rcb.getTotalTimesF() +  rcbDiff.getTotalTimesF() );
		rcb.setTotalTimesS( rcb.getTotalTimesS() +  rcbDiff.getTotalTimesS() );
		
		rcb.setMaxCost( (rcb.getMaxCost() > rcbDiff.getMaxCost()) ? rcb.getMaxCost() : rcbDiff.getMaxCost() );
		rcb.setMinCost( (rcb.getMinCost() < rcbDiff.getMinCost()) ? rcb.getMinCost() : rcbDiff.getMinCost() );
		rcb.setAllCost( (rcb.getAllCost() + rcbDiff.getAllCost()) );
		
		rcb.setMaxMsgNum( (rcb.getMaxMsgNum() > rcbDiff.getMaxMsgNum()) ? rcb.getMaxMsgNum() : rcbDiff.getMaxMsgNum() );
		rcb.setMinMsgNum( (rcb.getMinMsgNum() < rcbDiff.getMinMsgNum()) ? rcb.getMinMsgNum() : rcbDiff.getMinMsgNum() );
		rcb.setAllMsgNum( (rcb.getAllMsgNum() + rcbDiff.getAllMsgNum()) );
		
		rcb.setMaxMsgSize( (rcb.getMaxMsgSize() > rcbDiff.getMaxMsgSize()) ? rcb.getMaxMsgSize() : rcbDiff.getMaxMsgSize() );
		rcb.setMinMsgSize( (rcb.getMinMsgSize() < rcbDiff.getMinMsgSize()) ? rcb.getMinMsgSize() : rcbDiff.getMinMsgSize() );
		rcb.setAllMsgSize( (rcb.getAllMsgSize() + rcbDiff.getAllMsgSize()) );
		
		PreparedStatement exePs =null;
		try {
			exePs = RptGatherJobDBUtils.getServRPCountPS(exeSJConn, rpType, 2);
			exePs.setLong(1, rcb.getTotalTimes());
			exePs.setLong(2, rcb.getTotalTimesS());
			exePs.setLong(3, rcb.getTotalTimesF());
			
			exePs.setLong(4,rcb.getMaxCost());
			exePs.setLong(5,rcb.getMinCost());
			if( 0L == rcb.getTotalTimes() ) {
				exePs.setLong(6, 0L);
			}else {
				// Averages are recomputed from the merged sum and total. A zero total writes 0
				// instead of dividing.
				BigDecimal b = new BigDecimal(rcb.getAllCost()/rcb.getTotalTimes()).setScale(0, RoundingMode.UP);
				exePs.setLong(6, b.longValue());
			}
			
			exePs.setLong(7,rcb.getMaxMsgNum());
			exePs.setLong(8, rcb.getMinMsgNum());
			if( 0L == rcb.getTotalTimes() ) {
				exePs.setLong(9, 0L);
			}else {
				BigDecimal b = new BigDecimal(rcb.getAllMsgNum()/rcb.getTotalTimes()).setScale(0, RoundingMode.UP);
				exePs.setLong(9, b.longValue());
			}
			
			exePs.setDouble(10, rcb.getMaxMsgSize());
			exePs.setDouble(11, rcb.getMinMsgSize());
			if( 0L == rcb.getTotalTimes() ) {
				exePs.setDouble(12, 0D);
			}else {
				// Message size averages round up at three decimals; for example, 10.0001 becomes
				// 10.001.
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize()/rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(12, b.doubleValue());
			}
			
			// Value columns fill parameters 1–12 and the row key comes after them. Level 2 binds
			// year, level 3 adds month, level 4 adds day and level 5 adds hour.
			exePs.setString(13, t.getClient());
			exePs.setString(14, t.getServNo());
			
			if(2 == rpType) {
				exePs.setInt(15, t.getYear());
			}
			if(3 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
			}
			if(4 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
				exePs.setInt(17, t.getDay());
			}
			if(5 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
				exePs.setInt(17, t.getDay());
				exePs.setInt(18, t.getHour());
			}
			
			exePs.executeUpdate();
		}finally {
			DSUtils.close(exePs);
		}
	}
	
	/**
	 * Inserts with statement kind 1. Client and service bind first, the values follow, then the
	 * same time keys from parameter 15.
	 */
	private void insertRPCountToDB(RPCountBean rcb , Connection exeSJConn, int rpType,RPTaskBean t)throws Exception {
		PreparedStatement exePs = null;
		try {
			exePs = RptGatherJobDBUtils.getServRPCountPS(exeSJConn, rpType, 1);
			exePs.setString(1, t.getClient());
			exePs.setString(2, t.getServNo());
			exePs.setLong(3, rcb.getTotalTimes());
			exePs.setLong(4, rcb.getTotalTimesS());
			exePs.setLong(5, rcb.getTotalTimesF());
			
			exePs.setLong(6,rcb.getMaxCost());
			exePs.setLong(7,rcb.getMinCost());
			if( 0L == rcb.getTotalTimes() ) {
				exePs.setLong(8, 0L);
			}else {
				// Both operands are long, so the average truncates: 1000 ms over 3 calls stores
				// 333.
				exePs.setLong(8, rcb.getAllCost()/rcb.getTotalTimes());
			}
			
			
			exePs.setLong(9,rcb.getMaxMsgNum());
			exePs.setLong(10,rcb.getMinMsgNum());
			if( 0L == rcb.getTotalTimes() ) {
				exePs.setLong(11, 0L);
			}else {
				exePs.setLong(11, rcb.getAllMsgNum()/rcb.getTotalTimes());
			}
			
			
			exePs.setDouble(12,rcb.getMaxMsgSize());
			exePs.setDouble(13,rcb.getMinMsgSize());
			if( 0L == rcb.getTotalTimes() ) {
				// A zero total binds the average as the long 0.
				exePs.setLong(14, 0L);
			}else {
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize()/rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(14, b.doubleValue());
			}
			
			
			if(2 == rpType) {
				exePs.setInt(15, t.getYear());
			}
			if(3 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
			}
			if(4 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
				exePs.setInt(17, t.getDay());
			}
			if(5 == rpType) {
				exePs.setInt(15, t.getYear());
				exePs.setInt(16, t.getMonth());
				exePs.setInt(17, t.getDay());
				exePs.setInt(18, t.getHour());
				
				// Level 5 also binds the hour's start as a timestamp in parameter 19, built the
				// same way as in startRpGather.
				Calendar hour = Calendar.getInstance();
				hour.setTimeInMillis(0);
				hour.set(Calendar.YEAR, t.getYear());
				hour.set(Calendar.MONTH, t.getMonth()-1);
				hour.set(Calendar.DAY_OF_MONTH, t.getDay());
				hour.set(Calendar.HOUR_OF_DAY, t.getHour());
				hour.set(Calendar.MINUTE, 0);
				exePs.setTimestamp(19, new Timestamp(hour.getTimeInMillis()));
			}
			
			exePs.executeUpdate();
		}finally {
			DSUtils.close(exePs);
		}
	}
	
	/**
	 * Loads the first matching row of the level into rcb and returns "1". With no row, rcb is left
	 * untouched and the result is "0".
	 */
	private String queryOldRPCountFromDB(RPCountBean rcb , Connection exeSJConn, int rpType,RPTaskBean t)throws Exception {
		
		String res = "1";
		PreparedStatement qps = null;
		ResultSet rs =null;
		try {
			qps = RptGatherJobDBUtils.getServRPCountPS(exeSJConn, rpType, 3);
			qps.setString(1, t.getClient());
			qps.setString(2, t.getServNo());
			
			if(2 == rpType) {
				qps.setInt(3, t.getYear());
			}
			if(3 == rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
			}
			if(4 == rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
				qps.setInt(5, t.getDay());
			}
			if(5 == rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
				qps.setInt(5, t.getDay());
				qps.setInt(6, t.getHour());
			}
			
			rs = qps.executeQuery();
			
			if(rs.next()) {
				rcb.setTotalTimes(rs.getLong("total_times"));
				rcb.setTotalTimesS(rs.getLong("total_times_s"));
				rcb.setTotalTimesF(rs.getLong("total_times_f"));
				
				rcb.setMaxCost(rs.getLong("max_cost"));
				rcb.setMinCost(rs.getLong("min_cost"));
				// Sums are not stored, so each is rebuilt as total × stored average; a total of 3
				// with an average of 333 gives 999.
				rcb.setAllCost(rcb.getTotalTimes() * rs.getLong("avg_cost"));
				
				rcb.setMaxMsgNum(rs.getLong("max_msg_num"));
				rcb.setMinMsgNum(rs.getLong("min_msg_num"));
				rcb.setAllMsgNum(rcb.getTotalTimes() * rs.getLong("avg_msg_num"));
				
				rcb.setMaxMsgSize(rs.getDouble("max_msg_size"));
				rcb.setMinMsgSize(rs.getDouble("min_msg_size"));
				rcb.setAllMsgSize(rcb.getTotalTimes() * rs.getDouble("avg_msg_size"));
			}else {
				res = "0";
			}
			
		}finally {
			DSUtils.close(rs);
			DSUtils.close(qps);
		}
		
		return res;
	}
	
	

}
