/*
 * Gathers hourly API call statistics per customer code and API code and folds them into report
 * rows at five levels (hour, day, month, year and one with no date keys). exeSchedulingJob builds
 * a task list from tasks saved by earlier runs plus hours found by query 1, then startRpGather
 * counts each task's hour of call records and updateRP writes the result. updateRP must do the
 * hourly row first: the difference between the fresh count and the stored hourly row is what gets
 * added to the existing higher-level rows, so gathering an hour again does not count it twice.
 * After the loop the list goes back to RptGatherJobReBackUtils under this instance's jobUID.
 */
package com.minedex.dsgc.ess.entitys.rpt;

import com.minedex.dsgc.common.process.ExecuteProcess;
import com.minedex.dsgc.common.process.runtime.ProcessAliveInfo;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.entitys.rpt.bean.RPCountBean;
import com.minedex.dsgc.ess.entitys.rpt.bean.RPTaskBean;
import com.minedex.dsgc.ess.utils.APIRptGatherJobDBUtils;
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

public class APIRptGatherJobEntity extends DEssJobEntity {
	
	/**
	 * A new id per instance, and the factory makes an instance per run; saved tasks are stored under
	 * it, and the next run reads back and deletes those of the group stored under other ids.
	 */
	private String jobUID = UUID.randomUUID().toString();
	/**
	 * 172800000 ms is 48 hours; getRpTaskList uses it to widen the start time on both sides for
	 * the third and fourth query parameters.
	 */
	private static long diffDaysInMills=172800000l;
	@Override
	protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception {
		
		boolean res = true;
		List<RPTaskBean> taskList = getRpTaskList(exeSJConn);
		
		Iterator<RPTaskBean> iter = taskList.iterator();
		while (iter.hasNext()) {
			// 进程状态不为1（运行中）时停止采集
			if (ProcessAliveInfo.processMap!=null) {
				ExecuteProcess eprocess=ProcessAliveInfo.processMap.get(getSjobCtrler());
				if (eprocess!=null) {
					if (1!=eprocess.getStat()) {
						res=false;
						break;						
					}
				}				
			}

			RPTaskBean t = iter.next();
			startRpGather(exeSJConn, t);
		}
		// Runs after the loop, so the whole taskList, including tasks skipped by an early break,
		// reaches addReBackGather along with this run's jobUID and group.
		RptGatherJobReBackUtils.delReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
		RptGatherJobReBackUtils.addReBackGather(taskList, exeSJConn,jobUID, getSjobGroup());
		return res;
	}

	private List<RPTaskBean> getRpTaskList(Connection exeSJConn) throws Exception{
		
		PreparedStatement getCurTaskPs =null;
		ResultSet getCurTaskRs= null;
		List<RPTaskBean> rptl=null;
		try {
			Timestamp sd = new Timestamp(dessBeginTimeInMills);
			Timestamp ed = new Timestamp(dessEndTimeInMills);
			Timestamp partSD = new Timestamp(dessBeginTimeInMills-diffDaysInMills);
			Timestamp partED = new Timestamp(dessBeginTimeInMills+diffDaysInMills);
			// Tasks saved by earlier runs come first; rows from query 1 are merged into this same
			// list through addWithNoRepicat.
			rptl = RptGatherJobReBackUtils.getReBackGatherTask(exeSJConn, jobUID, getSjobGroup());
			getCurTaskPs = APIRptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 1);
			getCurTaskPs.setTimestamp(1, sd);
			getCurTaskPs.setTimestamp(2, ed);
			getCurTaskPs.setTimestamp(3, partSD);
			getCurTaskPs.setTimestamp(4, partED);
			getCurTaskRs = getCurTaskPs.executeQuery();
			while (getCurTaskRs.next()) {
				RPTaskBean rtb = new RPTaskBean();
				rtb.setClient(getCurTaskRs.getString("CSM_CODE"));
				rtb.setServNo(getCurTaskRs.getString("API_CODE"));
				Calendar cd = Calendar.getInstance();
				// Hour keys come from CREATION_DATE in the default time zone; Calendar.MONTH is
				// zero-based, so March reads as 2 and is stored as 3.
				cd.setTimeInMillis(getCurTaskRs.getTimestamp("CREATION_DATE").getTime());
				rtb.setYear(cd.get(Calendar.YEAR));
				rtb.setMonth(cd.get(Calendar.MONTH) + 1);
				rtb.setDay(cd.get(Calendar.DATE));
				rtb.setHour(cd.get(Calendar.HOUR_OF_DAY));
				// Stamped with the current time, not CREATION_DATE; startRpGather compares this
				// stamp with the clock when needReback is 1.
				rtb.setCreationDateInMills(System.currentTimeMillis());
				RptGatherJobReBackUtils.addWithNoRepicat(rptl, rtb);;
			}			
		}finally {
			DSUtils.close(getCurTaskRs);
			DSUtils.close(getCurTaskPs);			
		}

		return rptl;		
	}

	private void startRpGather(Connection exeSJConn, RPTaskBean t) throws Exception {
		// 查询任务对应小时内的调用记录并统计
		PreparedStatement gPs = null;
		ResultSet gResultSet = null;	
		try {
			// Gathers for needReback 0, or for 1 once more than 1800000 ms (30 minutes) have
			// passed since creationDateInMills; any other value skips the task without writing. A
			// task stamped 10:00 with needReback 1 is gathered only after 10:30.
			if (0==t.getNeedReback()||
					(1==t.getNeedReback()&&(System.currentTimeMillis()-t.getCreationDateInMills())>1800000L)) {
				gPs = APIRptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn, 2);
				gPs.setString(1, t.getServNo());
				Calendar hour = Calendar.getInstance();
				// Clearing to epoch first zeroes seconds and milliseconds, and minutes are set to 0
				// below, so the start is exactly on the hour.
				hour.setTimeInMillis(0);
				hour.set(Calendar.YEAR, t.getYear());
				hour.set(Calendar.MONTH, t.getMonth() - 1);
				hour.set(Calendar.DATE, t.getDay());
				hour.set(Calendar.HOUR_OF_DAY, t.getHour());
				hour.set(Calendar.MINUTE, 0);
				Timestamp hourStart = new Timestamp(hour.getTimeInMillis());
				// The end is the start plus 3600001 ms, e.g. 14:00:00.000 to 15:00:00.001.
				Timestamp hourEnd = new Timestamp(hour.getTimeInMillis() + 3600000 + 1);
				gPs.setTimestamp(2, hourStart);
				gPs.setTimestamp(3, hourEnd);
				gPs.setString(4, t.getClient());
				gResultSet = gPs.executeQuery();
				// Starts at zero so each run counts the full hour from scratch; updateRP turns
				// this into a difference against stored rows.
				RPCountBean  rcb = new RPCountBean();
				int httpRes;
				double reqMsgSizeTemp;
				double resMsgSizeTemp;
				long costTemp;
				while (gResultSet.next()) {
					httpRes = gResultSet.getInt("RES_CODE");
					reqMsgSizeTemp = gResultSet.getDouble("REQ_MSG_SIZE");
					resMsgSizeTemp = gResultSet.getDouble("RES_MSG_SIZE");
					costTemp = gResultSet.getLong("COST_TIME");
					rcb.setTotalTimes(rcb.getTotalTimes()+1);
					if (rcb.getMaxCost()<costTemp)
						rcb.setMaxCost(costTemp);
					// Zero stands for not yet set, so the first row sets the minimum, and a row
					// costing 0 is replaced by the next row's cost.
					if (rcb.getMinCost()>costTemp||rcb.getMinCost()==0)
						rcb.setMinCost(costTemp);
					rcb.setAllCost(rcb.getAllCost()+costTemp);					
					// Each call counts once, by the larger of its request and response sizes: 120
					// and 800 gives 800.
					double msgSizeTemp = reqMsgSizeTemp>resMsgSizeTemp?reqMsgSizeTemp:resMsgSizeTemp;
					if (rcb.getMaxMsgSize()<msgSizeTemp)
						rcb.setMaxMsgSize(msgSizeTemp);
					if (rcb.getMinMsgSize()>msgSizeTemp || rcb.getMinMsgSize()==0)
						rcb.setMinMsgSize(msgSizeTemp);
					rcb.setAllMsgSize(rcb.getAllMsgSize()+msgSizeTemp);
					// Any code below 200, including 0 or negatives, counts as 1xx; codes of 600
					// and above add to totalTimes but to no class. 200, 500, 502 and 504 also
					// count within their class, so 502 raises both total5xx and total502.
					if (httpRes<200) {
						rcb.setTotal1xx(rcb.getTotal1xx()+1);
					}else if (httpRes>=200&&httpRes<300) {
						rcb.setTotal2xx(rcb.getTotal2xx()+1);
						if (httpRes==200)
							rcb.setTotal200(rcb.getTotal200()+1);							
					}else if (httpRes>=300&&httpRes<400) {
						rcb.setTotal3xx(rcb.getTotal3xx()+1);
					}else if (httpRes>=400&&httpRes<500) {
						rcb.setTotal4xx(rcb.getTotal4xx()+1);
					}else if (httpRes>=500&&httpRes<600) {
						rcb.setTotal5xx(rcb.getTotal5xx()+1);
						if (httpRes==500) {
							rcb.setTotal500(rcb.getTotal500()+1);
						}else if (httpRes==502) {
							rcb.setTotal502(rcb.getTotal502()+1);
						}else if (httpRes==504) {
							rcb.setTotal504(rcb.getTotal504()+1);
						}
					}
				}
				// Called even when no rows matched, so an hour with no calls is written with zero
				// counts.
				updateRP(rcb, exeSJConn,t);
			}			
		}finally {
			DSUtils.close(gResultSet);
			DSUtils.close(gPs);			
		}

	}

	private void updateRP(RPCountBean rcbNew, Connection exeSJConn,RPTaskBean t) throws Exception{
		
		// 查询表，判断对应小时的数据是否已经存在，若不存在，执行insert；若存在，执行update
		RPCountBean rcbOld = new RPCountBean();
		RPCountBean rcbDiff = null;
		// Level 5 binds year, month, day and hour; levels 4, 3 and 2 bind fewer date keys, and
		// level 1 binds none.
		String queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn,5,t);
		if ("0".equals(queryRes)) {
			rcbDiff = rcbNew;
			insertRPCountToDB(rcbNew, exeSJConn,5,t);
		}else {
			// The hourly row exists, so counts and sums become new minus old while max and min
			// take the extremes of both. With 40 stored calls and 45 fresh, the diff is 5;
			// updateRPCountToDB adds 5 to the old 40, so the hourly row ends at 45.
			rcbDiff = new RPCountBean();
			rcbDiff.setTotalTimes(rcbNew.getTotalTimes()-rcbOld.getTotalTimes());
			rcbDiff.setTotal1xx(rcbNew.getTotal1xx()-rcbOld.getTotal1xx());
			rcbDiff.setTotal2xx(rcbNew.getTotal2xx()-rcbOld.getTotal2xx());
			rcbDiff.setTotal200(rcbNew.getTotal200()-rcbOld.getTotal200());
			rcbDiff.setTotal3xx(rcbNew.getTotal3xx()-rcbOld.getTotal3xx());
			rcbDiff.setTotal4xx(rcbNew.getTotal4xx()-rcbOld.getTotal4xx());
			rcbDiff.setTotal5xx(rcbNew.getTotal5xx()-rcbOld.getTotal5xx());
			rcbDiff.setTotal500(rcbNew.getTotal500()-rcbOld.getTotal500());
			rcbDiff.setTotal502(rcbNew.getTotal502()-rcbOld.getTotal502());
			rcbDiff.setTotal504(rcbNew.getTotal504()-rcbOld.getTotal504());
			rcbDiff.setMaxCost(rcbNew.getMaxCost()>rcbOld.getMaxCost()?rcbNew.getMaxCost():rcbOld.getMaxCost());
			rcbDiff.setMinCost(rcbNew.getMinCost()<rcbOld.getMinCost()?rcbNew.getMinCost():rcbOld.getMinCost());
			rcbDiff.setAllCost(rcbNew.getAllCost()-rcbOld.getAllCost());
			rcbDiff.setMaxMsgSize(rcbNew.getMaxMsgSize()>rcbOld.getMaxMsgSize()?rcbNew.getMaxMsgSize():rcbOld.getMaxMsgSize());
			rcbDiff.setMinMsgSize(rcbNew.getMinMsgSize()<rcbOld.getMinMsgSize()?rcbNew.getMinMsgSize():rcbOld.getMinMsgSize());
			rcbDiff.setAllMsgSize(rcbNew.getAllMsgSize()-rcbOld.getAllMsgSize());
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn,5,t);
		}
		// 对应的日、月、年及汇总数据已存在时，把新旧之差补加到原有结果上		
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn,4,t);
		if ("0".equals(queryRes)) {
			// A missing higher-level row is seeded with the full hourly count rather than the
			// difference; when the hourly row was new too, rcbDiff is rcbNew, so both branches add
			// the same amounts.
			insertRPCountToDB(rcbNew, exeSJConn,4,t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn,4,t);
		}
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn,3,t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn,3,t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn,3,t);
		}
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn,2,t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn,2,t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn,2,t);
		}
		rcbOld = new RPCountBean();
		queryRes = queryOldRPCountFromDB(rcbOld, exeSJConn,1,t);
		if ("0".equals(queryRes)) {
			insertRPCountToDB(rcbNew, exeSJConn,1,t);
		}else {
			updateRPCountToDB(rcbOld, rcbDiff, exeSJConn,1,t);
		}	

	}

	/**
	 * 
	 * @param rcb  原有的旧数据
	 * @param rcbDiff  新旧之间的差
	 * @throws Exception
	 */
	private void updateRPCountToDB(RPCountBean rcb, RPCountBean rcbDiff, Connection exeSJConn,int rpType,RPTaskBean t) throws Exception {
		// Totals and sums grow by rcbDiff while max and min keep the extreme of the two, so on the
		// hourly row the result equals the fresh count.
		rcb.setTotalTimes(rcb.getTotalTimes()+rcbDiff.getTotalTimes());
		rcb.setTotal1xx(rcb.getTotal1xx()+rcbDiff.getTotal1xx());
		rcb.setTotal2xx(rcb.getTotal2xx()+rcbDiff.getTotal2xx());
		rcb.setTotal200(rcb.getTotal200()+rcbDiff.getTotal200());
		rcb.setTotal3xx(rcb.getTotal3xx()+rcbDiff.getTotal3xx());
		rcb.setTotal4xx(rcb.getTotal4xx()+rcbDiff.getTotal4xx());
		rcb.setTotal5xx(rcb.getTotal5xx()+rcbDiff.getTotal5xx());
		rcb.setTotal500(rcb.getTotal500()+rcbDiff.getTotal500());
		rcb.setTotal502(rcb.getTotal502()+rcbDiff.getTotal502());
		rcb.setTotal504(rcb.getTotal504()+rcbDiff.getTotal504());
		rcb.setMaxCost(rcb.getMaxCost()>rcbDiff.getMaxCost()?rcb.getMaxCost():rcbDiff.getMaxCost());
		rcb.setMinCost(rcb.getMinCost()<rcbDiff.getMinCost()?rcb.getMinCost():rcbDiff.getMinCost());
		rcb.setAllCost(rcb.getAllCost()+rcbDiff.getAllCost());
		rcb.setMaxMsgSize(rcb.getMaxMsgSize()>rcbDiff.getMaxMsgSize()?rcb.getMaxMsgSize():rcbDiff.getMaxMsgSize());
		rcb.setMinMsgSize(rcb.getMinMsgSize()<rcbDiff.getMinMsgSize()?rcb.getMinMsgSize():rcbDiff.getMinMsgSize());
		rcb.setAllMsgSize(rcb.getAllMsgSize()+rcbDiff.getAllMsgSize());
		PreparedStatement exePs = null;
		try {
			// Bind order is 16 statistics, then client at 17, API code at 18 and date keys from 19
			// on, which must match the statement returned for (rpType, 2).
			exePs = APIRptGatherJobDBUtils.getAPIRPCountPS(exeSJConn, rpType, 2);			
			exePs.setLong(1, rcb.getTotalTimes());
			exePs.setLong(2, rcb.getTotal1xx());
			exePs.setLong(3, rcb.getTotal2xx());
			exePs.setLong(4, rcb.getTotal200());
			exePs.setLong(5, rcb.getTotal3xx());
			exePs.setLong(6, rcb.getTotal4xx());
			exePs.setLong(7, rcb.getTotal5xx());
			exePs.setLong(8, rcb.getTotal500());
			exePs.setLong(9, rcb.getTotal502());
			exePs.setLong(10, rcb.getTotal504());
			exePs.setLong(11, rcb.getMaxCost());
			exePs.setLong(12, rcb.getMinCost());
			// With zero calls the averages are written as 0 instead of dividing by zero.
			if (0==rcb.getTotalTimes()) {
				exePs.setLong(13, 0);}				
			else {
				BigDecimal b = new BigDecimal(rcb.getAllCost() / rcb.getTotalTimes()).setScale(0, RoundingMode.UP);
				exePs.setLong(13, b.longValue());
			}
			exePs.setDouble(14, rcb.getMaxMsgSize());
			exePs.setDouble(15, rcb.getMinMsgSize());
			if (0==rcb.getTotalTimes()) {
				exePs.setDouble(16, 0);
			}else {
				// Rounded up to three decimals: 10.0 over 3 calls gives 3.334.
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize() / rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(16, b.doubleValue());
			}				
			exePs.setString(17, t.getClient());
			exePs.setString(18, t.getServNo());
			if (2==rpType)
				exePs.setInt(19, t.getYear());
			if (3==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
			}
			if (4==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
				exePs.setInt(21, t.getDay());
			}
			if (5==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
				exePs.setInt(21, t.getDay());
				exePs.setInt(22, t.getHour());
			}

			exePs.executeUpdate();				
		}finally {
			DSUtils.close(exePs);
		}
	}


	/**
	 * @param rcb newest add info
	 * @throws Exception
	 */
	private void insertRPCountToDB(RPCountBean rcb, Connection exeSJConn,int rpType,RPTaskBean t) throws Exception {
		PreparedStatement exePs = null;
		try {
			// Bind order is client and API code first, statistics at 3 to 18, date keys from 19,
			// and on hourly rows the hour's start timestamp at 23.
			exePs = APIRptGatherJobDBUtils.getAPIRPCountPS(exeSJConn, rpType, 1);			
			exePs.setString(1, t.getClient());
			exePs.setString(2, t.getServNo());
			exePs.setLong(3, rcb.getTotalTimes());
			exePs.setLong(4, rcb.getTotal1xx());
			exePs.setLong(5, rcb.getTotal2xx());
			exePs.setLong(6, rcb.getTotal200());
			exePs.setLong(7, rcb.getTotal3xx());
			exePs.setLong(8, rcb.getTotal4xx());
			exePs.setLong(9, rcb.getTotal5xx());
			exePs.setLong(10, rcb.getTotal500());
			exePs.setLong(11, rcb.getTotal502());
			exePs.setLong(12, rcb.getTotal504());
			exePs.setLong(13, rcb.getMaxCost());
			exePs.setLong(14, rcb.getMinCost());
			if (0==rcb.getTotalTimes()) {
				exePs.setLong(15, 0);}				
			else
				exePs.setLong(15, rcb.getAllCost() / rcb.getTotalTimes());
			exePs.setDouble(16, rcb.getMaxMsgSize());
			exePs.setDouble(17, rcb.getMinMsgSize());
			if (0==rcb.getTotalTimes())
				exePs.setLong(18, 0);
			else {
				BigDecimal b = new BigDecimal(rcb.getAllMsgSize() / rcb.getTotalTimes()).setScale(3, RoundingMode.UP);
				exePs.setDouble(18, b.doubleValue());
			}
			if (2==rpType)
				exePs.setInt(19, t.getYear());
			if (3==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
			}
			if (4==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
				exePs.setInt(21, t.getDay());
			}
			if (5==rpType) {
				exePs.setInt(19, t.getYear());
				exePs.setInt(20, t.getMonth());
				exePs.setInt(21, t.getDay());
				exePs.setInt(22, t.getHour());
				// Rebuilds the same on-the-hour start that startRpGather uses for its window.
				Calendar hour = Calendar.getInstance();
				hour.setTimeInMillis(0);
				hour.set(Calendar.YEAR, t.getYear());
				hour.set(Calendar.MONTH, t.getMonth() - 1);
				hour.set(Calendar.DATE, t.getDay());
				hour.set(Calendar.HOUR_OF_DAY, t.getHour());
				hour.set(Calendar.MINUTE, 0);
				exePs.setTimestamp(23, new Timestamp(hour.getTimeInMillis()));
			}
			exePs.executeUpdate();	
		}finally {
			DSUtils.close(exePs);
		}
	}

	private String queryOldRPCountFromDB(RPCountBean rcb, Connection exeSJConn,int rpType,RPTaskBean t) throws Exception {
		// Returns "1" and fills rcb when a row matches the keys, or "0" and leaves rcb untouched
		// when none does; updateRP branches on this.
		String res ="1";
		PreparedStatement qps = null;
		ResultSet rs = null;
		try {
			qps = APIRptGatherJobDBUtils.getAPIRPCountPS(exeSJConn, rpType, 3);
			qps.setString(1, t.getClient());
			qps.setString(2, t.getServNo());
			// After client and API code, the keys depend on the level: year alone for 2, up to
			// year, month, day and hour for 5, and none for 1.
			if (2==rpType)
				qps.setInt(3, t.getYear());
			if (3==rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
			}
			if (4==rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
				qps.setInt(5, t.getDay());
			}
			if (5==rpType) {
				qps.setInt(3, t.getYear());
				qps.setInt(4, t.getMonth());
				qps.setInt(5, t.getDay());
				qps.setInt(6, t.getHour());
			}

			rs = qps.executeQuery();	
			if (rs.next()) {
				rcb.setTotalTimes(rs.getLong("total_times"));
				rcb.setTotal1xx(rs.getLong("total_1xx"));
				rcb.setTotal2xx(rs.getLong("total_2xx"));
				rcb.setTotal200(rs.getLong("total_200"));
				rcb.setTotal3xx(rs.getLong("total_3xx"));
				rcb.setTotal4xx(rs.getLong("total_4xx"));
				rcb.setTotal5xx(rs.getLong("total_5xx"));
				rcb.setTotal500(rs.getLong("total_500"));
				rcb.setTotal502(rs.getLong("total_502"));
				rcb.setTotal504(rs.getLong("total_504"));
				rcb.setMaxCost(rs.getLong("max_cost"));
				rcb.setMinCost(rs.getLong("min_cost"));
				// Sums are rebuilt as count times the stored average, so they carry its rounding:
				// 3 calls totalling 31 with a stored average of 10 come back as 30.
				rcb.setAllCost(rcb.getTotalTimes()*rs.getLong("avg_cost"));
				rcb.setMaxMsgSize(rs.getDouble("max_msg_size"));
				rcb.setMinMsgSize(rs.getDouble("min_msg_size"));
				rcb.setAllMsgSize(rcb.getTotalTimes()*rs.getDouble("avg_msg_size"));				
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
