/*
 * Manages the re-back list of report gather tasks for one job UID and report type through three
 * prepared statements obtained by number from RptGatherJobDBUtils. Statement 2 runs an update
 * keyed by job UID and type. Statement 3 batch-inserts the flagged tasks. Statement 1 reads rows
 * back, merging each row into the result list so that tasks with the same service, client, receive
 * value and hour slot appear once. Every method uses the caller's connection, and commit is left
 * to the caller.
 */
package com.minedex.dsgc.ess.utils;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.entitys.rpt.bean.RPTaskBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RptGatherJobReBackUtils {
	
	/**
	 * Binds job UID and then report type to statement 2, and closes the statement even when the
	 * update throws.
	 */
	public static void delReBackGatherTask(Connection exeSJConn,String jobUID,String rpType) throws Exception{
		PreparedStatement delPs = null;
		try {
			delPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn,2);
			delPs.setString(1, jobUID);
			delPs.setString(2, rpType);
			delPs.executeUpdate();
		}finally {
			DSUtils.close(delPs);
		}
	}
	
	/**
	 * A null or empty list returns before any statement is prepared. Otherwise only tasks whose
	 * needReback is 1 are bound, with the shared type and job UID at positions 8 and 9.
	 */
	public static void addReBackGather(List<RPTaskBean> tl,Connection exeSJConn,String jobUID,String rpType) throws Exception{
		PreparedStatement addPs = null;
		try {
			if(tl==null||tl.size()<=0) {
				return;
			}
			addPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn,3);
			Iterator<RPTaskBean> its = tl.iterator();
			int i = 0;
			while(its.hasNext()) {
				RPTaskBean rpb = its.next();
				if(rpb.getNeedReback()==1) {
					addPs.setString(1, rpb.getClient());
					addPs.setString(2, rpb.getReceive());
					addPs.setString(3, rpb.getServNo());
					addPs.setInt(4, rpb.getYear());
					addPs.setInt(5, rpb.getMonth());
					addPs.setInt(6, rpb.getDay());
					addPs.setInt(7, rpb.getHour());
					addPs.setString(8, rpType);
					addPs.setString(9, jobUID);
					addPs.setTimestamp(10, new Timestamp(rpb.getCreationDateInMills()));
					addPs.addBatch();
					++i;
				}
			}
			// The counter keeps executeBatch from running when nothing was flagged; for example,
			// three tasks that all have needReback 0 add nothing.
			if(i>0) {
				addPs.executeBatch();
			}
		}finally {
			DSUtils.close(addPs);
		}
	}
	
	/**
	 * Always returns a list, which is empty when no rows match. Each row's creation_date is turned
	 * into milliseconds, so that column is read as non-null.
	 */
	public static List<RPTaskBean> getReBackGatherTask(Connection exeSJConn,String jobUID,String rpType) throws Exception {
		List<RPTaskBean> rtl = new ArrayList<>();
		PreparedStatement getPs = null;
		ResultSet getRs = null;
		try {
			getPs = RptGatherJobDBUtils.getSQLPreparedStatement(exeSJConn,1);
			getPs.setString(1, jobUID);
			getPs.setString(2, rpType);
			getRs = getPs.executeQuery();
			while(getRs.next()) {
				RPTaskBean rtb = new RPTaskBean();
				rtb.setServNo(getRs.getString("serv_no"));
				rtb.setClient(getRs.getString("client"));
				rtb.setReceive(getRs.getString("receive"));
				rtb.setYear(getRs.getInt("year"));
				rtb.setMonth(getRs.getInt("month"));
				rtb.setDay(getRs.getInt("day"));
				rtb.setHour(getRs.getInt("hour"));
				rtb.setCreationDateInMills(getRs.getTimestamp("creation_date").getTime());
				// Rows go through addWithNoRepicat rather than a plain add, so rows that are
				// duplicates collapse into one entry.
				addWithNoRepicat(rtl,rtb);
			}
		}finally {
			DSUtils.close(getRs);
			DSUtils.close(getPs);
		}
		return rtl;
	}
	
	/**
	 * Scans the whole list and appends rtb only when no entry matches on service number, client,
	 * receive, and year, month, day and hour. Client and receive count as equal when both are
	 * null, and creation time is not compared. Example: an entry with hour 5 and a new task that
	 * differs only by having hour 6 leads to an append.
	 */
	public static void addWithNoRepicat(List<RPTaskBean> rbl,RPTaskBean rtb) {
		if(rbl.size()>0) {
			Iterator<RPTaskBean> its = rbl.iterator();
			boolean isExist = false;
			while(its.hasNext()) {
				RPTaskBean t = its.next();
				// Calls equals on the listed entry's service number, so stored entries need a
				// non-null service number.
				if(!t.getServNo().equals(rtb.getServNo())) {
					continue;
				}
				if(!((t.getClient()!=null&&t.getClient().equals(rtb.getClient()))||(t.getClient()==null&&rtb.getClient()==null))) {
					continue;
				}
				if(!((t.getReceive()!=null&&t.getReceive().equals(rtb.getReceive()))||(t.getReceive()==null&&rtb.getReceive()==null))) {
					continue;
				}
				if(!(t.getYear()==rtb.getYear()&&t.getMonth()==rtb.getMonth()&&t.getDay()==rtb.getDay()&&t.getHour()==rtb.getHour())) {
					continue;
				}
				isExist = true;

				if(isExist) {
					// A needReback of 1 on the new task is copied onto every matching entry,
					// because the loop does not stop at the first match.
					if(rtb.getNeedReback()==1) {
						t.setNeedReback(1);
					}
				}
			}
			if(!isExist) {
				rbl.add(rtb);
			}
		}else {
			rbl.add(rtb);
		}
	}
	
}
