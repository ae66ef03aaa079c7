/*
 * Builds call statistics for services from a scheduled job. exeSchedulingJob collects tasks, each
 * naming a client, receiver, service number and the hour a record was created. For each task,
 * startRpGather sums the calls made in that hour. updateRP then writes those totals at five
 * levels, from the hour row out to a row keyed only by client, receiver and service, reading each
 * row with queryOldRPCountFromDB before inserting or updating it. The hour row is brought to the
 * new totals and the coarser rows only get the change from the hour's previous totals, so
 * gathering one hour again does not count its calls twice.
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

public class SysRptGatherJobEntity extends DEssJobEntity {
	
	/**
	 * A new UID per instance, and the factory makes an instance per run: saved tasks are read back
	 * and deleted by the next run, whose UID differs.
	 */
	private String jobUID = UUID.randomUUID().toString();
	
	// two days in milliseconds
	private static long diffDaysInMills = 172800000L;

	@Override
	protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception {
		// res stays true unless the controller check below ends the loop early.
		boolean res = true;
		List<RPTaskBean> taskList = getRpTaskList(exeSJConn);
		Iterator<RPTaskBean> iter = taskList.iterator();
		while(iter.hasNext()) {
			// The check runs before each task is taken, so a stop leaves the rest of the list
			// unprocessed; a null map or a controller missing from it lets the loop carry on.
			if (ProcessAliveInfo.processMap != null) {
                ExecuteProcess eprocess = ProcessAliveInfo.processMap.get(getSjobCtrler());
                // stop gathering when the controlling process is no longer running
                if (eprocess != null && 1 !=eprocess.getStat()) {
					res = false;
					break;
                }
			}
			RPTaskBean t = iter.next();
			startRpGather(exeSJConn, t);
		}
		// Both calls run after an early stop too, and the whole taskList, tasks the loop never
		// reached included, is handed to addReBackGather.
		RptGatherJobReBackUtils.delReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
		RptGatherJobReBackUtils.addReBackGather(taskList, exeSJConn, jobUID, getSjobGroup());
		// false tells the caller the run stopped because the controller's state was not 1.
		return res;
	}

	/**
	 * 查询指定时间段内所有需要监控的任务列表
	 * @param exeSJConn 连接
	 * @return 需要监控的任务列表
	 * @throws Exception 任何中异常
	 */
	private List<RPTaskBean> getRpTaskList(Connection exeSJConn) throws Exception {
		PreparedStatement getCurTaskPs = null;
		ResultSet getCurTaskRs = null;
		List<RPTaskBean> rptl = null;
		try {
			// dessBeginTimeInMills and dessEndTimeInMills come from the parent job. The first pair
			// binds the job's own period and the second a window of diffDaysInMills on each side
			// of its begin, so a begin at T gives T minus 48 hours to T plus 48 hours.
			Timestamp sd = new Timestamp(dessBeginTimeInMills);
			Timestamp ed = new Timestamp(dessEndTimeInMills);
			Timestamp partSD = new Timestamp(dessBeginTimeInMills - diffDaysInMills);
			Timestamp partED = new Timestamp(dessBeginTimeInMills + diffDaysInMills);
			// Starts from tasks saved by earlier runs (other job UIDs) of this group. New rows are
			// merged in without duplicates.
			rptl = RptGatherJobReBackUtils.getReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
			getCurTaskPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 37);
			getCurTaskPs.setTimestamp(1, sd);
			getCurTaskPs.setTimestamp(2, ed);
			getCurTaskPs.setTimestamp(3, partSD);
			getCurTaskPs.setTimestamp(4, partED);
			getCurTaskRs = getCurTaskPs.executeQuery();
			while(getCurTaskRs.next()) {
				RPTaskBean rtb = new RPTaskBean();
				rtb.setClient(getCurTaskRs.getString("REQ_FROM"));
				rtb.setReceive(getCurTaskRs.getString("SEND_TO"));
				rtb.setServNo(getCurTaskRs.getString("SERV_NO"));
				String stat = getCurTaskRs.getString("STATUS");
				// A null or empty STATUS marks the task for a later pass; startRpGather holds such
				// tasks back until 30 minutes after creationDateInMills.
				if (stat == null || stat.length() == 0) {
					rtb.setNeedReback(1);
				}
				// Calendar uses the JVM's default time zone, as startRpGather does when it
				// rebuilds the hour, so the fields round-trip. MONTH is zero-based, hence the +1:
				// March, read as 2, is stored as 3.
				Calendar cd = Calendar.getInstance();
				cd.setTimeInMillis(getCurTaskRs.getTimestamp("CREATION_DATE").getTime());
				rtb.setYear(cd.get(Calendar.YEAR));
				rtb.setMonth(cd.get(Calendar.MONTH) + 1);
				rtb.setDay(cd.get(Calendar.DAY_OF_MONTH));
				rtb.setHour(cd.get(Calendar.HOUR_OF_DAY));
				// This stamps the time the row was read, not CREATION_DATE, so the 30-minute wait
				// in startRpGather counts from this run.
				rtb.setCreationDateInMills(System.currentTimeMillis());

				RptGatherJobReBackUtils.addWithNoRepicat(rptl, rtb);
			}
		} finally {
			DSUtils.close(getCurTaskRs);
			DSUtils.close(getCurTaskPs);
		}
		return rptl;
	}
	
    /**
     * 汇总任务所在小时的服务调用统计
     * @param exeSJConn 连接
     * @param t 任务
     * @throws Exception 任何中异常
     */
    private void startRpGather(Connection exeSJConn, RPTaskBean t) throws Exception {
    	PreparedStatement gPs = null;
    	ResultSet gResultSet = null;
        try {
        	// Tasks with needReback 0 are gathered at once. Those with 1 wait until more than
        	// 1800000 ms (30 minutes) have passed since creationDateInMills, and any other value
        	// is skipped. A skipped task writes nothing but stays in the list that
        	// exeSchedulingJob saves.
        	if (t.getNeedReback() == 0 
        			|| (t.getNeedReback() == 1 && System.currentTimeMillis()-t.getCreationDateInMills() > 1800000)) {
        		gPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 38);
        		gPs.setString(1, t.getServNo());
        		Calendar hour = Calendar.getInstance();
        		// Starting from the epoch keeps the current time's seconds and milliseconds out of
        		// the hour start.
        		hour.setTimeInMillis(0);
        		hour.set(Calendar.YEAR, t.getYear());
        		hour.set(Calendar.MONTH, t.getMonth() - 1);
        		hour.set(Calendar.DAY_OF_MONTH, t.getDay());
        		hour.set(Calendar.HOUR_OF_DAY, t.getHour());
        		hour.set(Calendar.MINUTE, 0);
        		Timestamp hourStart = new Timestamp(hour.getTimeInMillis());
        		// The window spans one hour and one millisecond: hour 14 gives 14:00:00.000 to
        		// 15:00:00.001.
        		Timestamp hourEnd = new Timestamp(hour.getTimeInMillis() + 3600000 + 1);
        		gPs.setTimestamp(2, hourStart);
        		gPs.setTimestamp(3, hourEnd);
        		gPs.setString(4, t.getClient());
        		gPs.setString(5, t.getReceive());
            	gResultSet = gPs.executeQuery();
                // One bean sums every returned row; with no rows it is still passed to updateRP.
                RPCountBean rcb = new RPCountBean();
                while(gResultSet.next()) {
                	String stat = gResultSet.getString("STATUS");
                	long msgNumTemp = gResultSet.getLong("msg_num");
                	double msgSizeTemp = gResultSet.getDouble("msg_size");
                	// msg_size is divided by 1024 and rounded up to three decimals, so 1500
                	// becomes 1.46484375 and then 1.465.
                	BigDecimal kb = new BigDecimal(msgSizeTemp / 1024.0).setScale(3, RoundingMode.UP);
                	msgSizeTemp = kb.doubleValue();
            		Timestamp startTime = gResultSet.getTimestamp("START_TIME");
            		Timestamp endTime = gResultSet.getTimestamp("END_TIME");
            		// A row missing START_TIME or END_TIME counts with a cost of 0.
            		long costTemp = 0l;
            		if (startTime != null && endTime != null) {
            			costTemp = endTime.getTime() - startTime.getTime();
            		}
            		
            		rcb.setTotalTimes(rcb.getTotalTimes() + 1l);
            		// Only STATUS "1" counts as a success; null or any other value adds a failure.
            		// The success count is derived again on each row as total minus failures.
            		if (!"1".equals(stat)) {
            			rcb.setTotalTimesF(rcb.getTotalTimesF() + 1l);
            		}
            		rcb.setTotalTimesS(rcb.getTotalTimes() - rcb.getTotalTimesF());
            		if (rcb.getMaxCost() < costTemp) {
            			rcb.setMaxCost(costTemp);
            		}
            		// 0 means no minimum yet, so the first value sets it; the same rule holds for
            		// message size and message count below.
            		if (rcb.getMinCost() > costTemp || rcb.getMinCost() == 0) {
            			rcb.setMinCost(costTemp);
            		}
            		rcb.setAllCost(rcb.getAllCost() + costTemp);
            		
            		if (rcb.getMaxMsgSize() < msgSizeTemp) {
            			rcb.setMaxMsgSize(msgSizeTemp);
            		}
            		if (rcb.getMinMsgSize() > msgSizeTemp || rcb.getMinMsgSize() == 0) {
            			rcb.setMinMsgSize(msgSizeTemp);
            		}
            		rcb.setAllMsgSize(rcb.getAllMsgSize() + msgSizeTemp);
            		
            		if (rcb.getMaxMsgNum() < msgNumTemp) {
            			rcb.setMaxMsgNum(msgNumTemp);
            		}
            		if (rcb.getMinMsgNum() > msgNumTemp || rcb.getMinMsgNum() == 0) {
            			rcb.setMinMsgNum(msgNumTemp);
            		}
            		rcb.setAllMsgNum(rcb.getAllMsgNum() + msgNumTemp);
                }
                
                updateRP(rcb, exeSJConn, t);
        	}
        } finally {
        	DSUtils.close(gResultSet);
        	DSUtils.close(gPs);
        }
    }

	/**
	 * Writes the hour's totals at levels 5 down to 1. Level 5 keys by year, month, day and hour; 4
	 * drops the hour, 3 the day and 2 the month, while 1 keeps only client, receiver and service.
	 * Level 5 must go first because it sets rcbDiff, which the coarser levels add to their stored
	 * rows.
	 */
	private void updateRP(RPCountBean rcbNew, Connection exeSJConn, RPTaskBean t) throws Exception{
		RPCountBean rcbOld = new RPCountBean();
		RPCountBean rcbDiff = null;
		String queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 5, t);
		// With no hour row yet, the whole new total is the change. Otherwise counts and sums
		// become new minus old, while max and min take the wider of the two; for example, 10 calls
		// stored and 12 now gives a change of 2.
		if ("0".equals(queryRes)) {
			rcbDiff = rcbNew;
			insertRPCountToDB(rcbNew, exeSJConn, 5, t);
		} else {
			rcbDiff = new RPCountBean();
			rcbDiff.setTotalTimes(rcbNew.getTotalTimes() - rcbOld.getTotalTimes());
			rcbDiff.setTotalTimesF(rcbNew.getTotalTimesF() - rcbOld.getTotalTimesF());
			rcbDiff.setTotalTimesS(rcbNew.getTotalTimesS() - rcbOld.getTotalTimesS());
			rcbDiff.setMaxCost(rcbNew.getMaxCost() > rcbOld.getMaxCost() ? rcbNew.getMaxCost() : rcbOld.getMaxCost());
			rcbDiff.setMinCost(rcbNew.getMinCost() < rcbOld.getMinCost() ? rcbNew.getMinCost() : rcbOld.getMinCost());
			rcbDiff.setAllCost(rcbNew.getAllCost() - rcbOld.getAllCost());
			rcbDiff.setMaxMsgNum(rcbNew.getMaxMsgNum() > rcbOld.getMaxMsgNum() ? rcbNew.getMaxMsgNum() : rcbOld.getMaxMsgNum());
			rcbDiff.setMinMsgNum(rcbNew.getMinMsgNum() < rcbOld.getMinMsgNum() ? rcbNew.getMinMsgNum() : rcbOld.getMinMsgNum());
			rcbDiff.setAllMsgNum(rcbNew.getAllMsgNum() - rcbOld.getAllMsgNum());
			rcbDiff.setMaxMsgSize(rcbNew.getMaxMsgSize() > rcbOld.getMaxMsgSize() ? rcbNew.getMaxMsgSize() : rcbOld.getMaxMsgSize());
			rcbDiff.setMinMsgSize(rcbNew.getMinMsgSize() < rcbOld.getMinMsgSize() ? rcbNew.getMinMsgSize() : rcbOld.getMinMsgSize());
			rcbDiff.setAllMsgSize(rcbNew.getAllMsgSize() - rcbOld.getAllMsgSize());
			// Adding rcbDiff back onto rcbOld turns the hour row's counts and sums into rcbNew's
			// values.
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 5, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 4, t);
		// A missing coarser row is inserted with rcbNew, the full hour totals, while an existing
		// one only gets rcbDiff, so a day row at 100 calls becomes 102 in the example above.
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 4, t);
		} else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 4, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 3, t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 3, t);
		} else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 3, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 2, t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 2, t);
		} else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 2, t);
		}
		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn, 1, t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn, 1, t);
		} else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn, 1, t);
		}
	}

	/**
	 * Mutates rcb in place by adding rcbDiff, then writes it back. Placeholders 1 to 12 take the
	 * values, 13 to 15 the client, receiver and service, and 16 onward the key fields for rpType,
	 * up to the hour at 19 for level 5.
	 */
	private void updateRPCountToDB(RPCountBean rcb, RPCountBean rcbDiff, Connection exeSJConn, int rpType, RPTaskBean t) throws Exception{
		rcb.setTotalTimes(rcb.getTotalTimes() + rcbDiff.getTotalTimes());
		rcb.setTotalTimesF(rcb.getTotalTimesF() + rcbDiff.getTotalTimesF()); 
		rcb.setTotalTimesS(rcb.getTotalTimesS() + rcbDiff.getTotalTimesS());
		rcb.setMaxCost(rcb.getMaxCost() > rcbDiff.getMaxCost() ? rcb.getMaxCost() : rcbDiff.getMaxCost());
		rcb.setMinCost(rcb.getMinCost() < rcbDiff.getMinCost() ? rcb.getMinCost() : rcbDiff.getMinCost());
		rcb.setAllCost(rcb.getAllCost() + rcbDiff.getAllCost());
		rcb.setMaxMsgNum(rcb.getMaxMsgNum() > rcbDiff.getMaxMsgNum() ? rcb.getMaxMsgNum() : rcbDiff.getMaxMsgNum());
		rcb.setMinMsgNum(rcb.getMinMsgNum() < rcbDiff.getMinMsgNum() ? rcb.getMinMsgNum() : rcbDiff.getMinMsgNum());
		rcb.setAllMsgNum(rcb.getAllMsgNum() + rcbDiff.getAllMsgNum());
		rcb.setMaxMsgSize(rcb.getMaxMsgSize() > rcbDiff.getMaxMsgSize() ? rcb.getMaxMsgSize() : rcbDiff.getMaxMsgSize());
		rcb.setMinMsgSize(rcb.getMinMsgSize() < rcbDiff.getMinMsgSize() ? rcb.getMinMsgSize() : rcbDiff.getMinMsgSize());
		rcb.setAllMsgSize(rcb.getAllMsgSize() + rcbDiff.getAllMsgSize());
		
		PreparedStatement exePs = null;
		try {
			exePs = RptGatherJobDBUtils.getSysRPCountPS(exeSJConn, rpType, 2);
			exePs.setLong(1, rcb.getTotalTimes());
			exePs.setLong(2, rcb.getTotalTimesS());
			exePs.setLong(3, rcb.getTotalTimesF());
			exePs.setLong(4, rcb.getMaxCost());
			exePs.setLong(5, rcb.getMinCost());
			// A zero total writes 0 averages, because the long divisions would throw
			// ArithmeticException and the double one would yield NaN, which BigDecimal rejects.
			if (0L == rcb.getTotalTimes()) {
				exePs.setLong(6, 0L);
			} else {
				// The long division truncates before BigDecimal sees it, so a cost of 7 over 2
				// calls stores 3.
				BigDecimal b = new BigDecimal(rcb.getAllCost() / rcb.getTotalTimes()).setScale(0, RoundingMode.UP);
				exePs.setLong(6, b.longValue());
			}
			exePs.setLong(7, rcb.getMaxMsgNum());
			exePs.setLong(8, rcb.getMinMsgNum());
			if (0L == rcb.getTotalTimes()) {
				exePs.setLong(9, 0L);
			} else {
				BigDecimal b = new BigDecimal(rcb.getAllMsgNum() / rcb.getTotalTimes()).setScale(0, RoundingMode.UP);
				exePs.setLong(9, b.longValue());
			}
			exePs.setDouble(10, rcb.getMaxMsgSize());
			exePs.setDouble(11, rcb.getMinMsgSize());
			if (0L == rcb.getTotalTimes()) {
				exePs.setDouble(12, 0);
			} else {
				// Size averages keep three decimals, rounded up: 3.5 over 3 calls gives 1.167.
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize() / rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(12, b.doubleValue());
			}
			exePs.setString(13, t.getClient());
			exePs.setString(14, t.getReceive());
			exePs.setString(15, t.getServNo());
			
			if (2 == rpType) {
				exePs.setInt(16, t.getYear());
			}
			if (3 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
			}
			if (4 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
				exePs.setInt(18, t.getDay());
			}
			if (5 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
				exePs.setInt(18, t.getDay());
				exePs.setInt(19, t.getHour());
			}
			exePs.executeUpdate();
		} finally {
			DSUtils.close(exePs);
		}
	}
	
	/**
	 * Inserts a row at level rpType. Unlike the update, client, receiver and service come first at
	 * 1 to 3, the values at 4 to 15, and the key fields from 16. The third argument to
	 * getSysRPCountPS is 1 here, 2 in updateRPCountToDB and 3 in queryOldRPCountFromDB, and each
	 * statement's placeholder order must match its bindings.
	 */
	private void insertRPCountToDB(RPCountBean rcb, Connection exeSJConn, int rpType, RPTaskBean t) throws Exception{
		PreparedStatement exePs = null;
		try {
			exePs = RptGatherJobDBUtils.getSysRPCountPS(exeSJConn, rpType, 1);
			exePs.setString(1, t.getClient());
			exePs.setString(2, t.getReceive());
			exePs.setString(3, t.getServNo());
			exePs.setLong(4, rcb.getTotalTimes());
			exePs.setLong(5, rcb.getTotalTimesS());
			exePs.setLong(6, rcb.getTotalTimesF());
			exePs.setLong(7, rcb.getMaxCost());
			exePs.setLong(8, rcb.getMinCost());
			if (0L == rcb.getTotalTimes()) {
				exePs.setLong(9, 0L);
			} else {
				// Averages are plain long division: a cost of 7 over 2 calls stores 3.
				exePs.setLong(9, rcb.getAllCost() / rcb.getTotalTimes());
			}
			exePs.setLong(10, rcb.getMaxMsgNum());
			exePs.setLong(11, rcb.getMinMsgNum());
			if (0L == rcb.getTotalTimes()) {
				exePs.setLong(12, 0L);
			} else {
				exePs.setLong(12, rcb.getAllMsgNum() / rcb.getTotalTimes());
			}
			exePs.setDouble(13, rcb.getMaxMsgSize());
			exePs.setDouble(14, rcb.getMinMsgSize());
			if (0L == rcb.getTotalTimes()) {
				exePs.setLong(15, 0L);
			} else {
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize() / rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(15, b.doubleValue());
			}
			
			if (2 == rpType) {
				exePs.setInt(16, t.getYear());
			}
			if (3 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
			}
			if (4 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
				exePs.setInt(18, t.getDay());
			}
			if (5 == rpType) {
				exePs.setInt(16, t.getYear());
				exePs.setInt(17, t.getMonth());
				exePs.setInt(18, t.getDay());
				exePs.setInt(19, t.getHour());

				// Only level 5 binds a 20th value, the hour's start, built the same way as in
				// startRpGather.
				Calendar hour = Calendar.getInstance();
        		hour.setTimeInMillis(0);
        		hour.set(Calendar.YEAR, t.getYear());
        		hour.set(Calendar.MONTH, t.getMonth() - 1);
        		hour.set(Calendar.DAY_OF_MONTH, t.getDay());
        		hour.set(Calendar.HOUR_OF_DAY, t.getHour());
        		hour.set(Calendar.MINUTE, 0);
				exePs.setTimestamp(20, new Timestamp(hour.getTimeInMillis()));
			}
			exePs.executeUpdate();
		} finally {
			DSUtils.close(exePs);
		}
	}

	/**
	 * Returns "1" and fills rcb from the first matching row, or "0" when none exists, leaving rcb
	 * untouched. Key fields bind at 4 to 7 by the same level rules as the writes.
	 */
	private String queryOldRPCountFromDB(RPCountBean rcb, Connection exeSJConn, int rpType, RPTaskBean t) throws Exception{
		String res = "1";
		PreparedStatement qps = null;
		ResultSet rs = null;
		try {
			qps = RptGatherJobDBUtils.getSysRPCountPS(exeSJConn, rpType, 3);
			qps.setString(1, t.getClient());
			qps.setString(2, t.getReceive());
			qps.setString(3, t.getServNo());
			if (2 == rpType) {
				qps.setInt(4, t.getYear());
			}
			if (3 == rpType) {
				qps.setInt(4, t.getYear());
				qps.setInt(5, t.getMonth());
			}
			if (4 == rpType) {
				qps.setInt(4, t.getYear());
				qps.setInt(5, t.getMonth());
				qps.setInt(6, t.getDay());
			}
			if (5 == rpType) {
				qps.setInt(4, t.getYear());
				qps.setInt(5, t.getMonth());
				qps.setInt(6, t.getDay());
				qps.setInt(7, t.getHour());
			}
			rs = qps.executeQuery();
			if (rs.next()) {
				rcb.setTotalTimes(rs.getLong("total_times"));
				rcb.setTotalTimesS(rs.getLong("total_times_s"));
				rcb.setTotalTimesF(rs.getLong("total_times_f"));
				rcb.setMaxCost(rs.getLong("max_cost"));
				rcb.setMinCost(rs.getLong("min_cost"));
				// Only averages are stored, so sums are rebuilt as total times average: 3 calls at
				// an average of 4 give 12.
				rcb.setAllCost(rcb.getTotalTimes() * rs.getLong("avg_cost"));
				rcb.setMaxMsgNum(rs.getLong("max_msg_num"));
				rcb.setMinMsgNum(rs.getLong("min_msg_num"));
				rcb.setAllMsgNum(rcb.getTotalTimes() * rs.getLong("avg_msg_num"));
				rcb.setMaxMsgSize(rs.getDouble("max_msg_size"));
				rcb.setMinMsgSize(rs.getDouble("min_msg_size"));
				rcb.setAllMsgSize(rcb.getTotalTimes() * rs.getDouble("avg_msg_size"));
			} else {
				res = "0";
			}
		} finally {
			DSUtils.close(rs);
			DSUtils.close(qps);
		}
		return res;
	}

}
