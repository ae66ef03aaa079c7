/*
 * Evaluates an API SLA notification rule over whole-hour report windows and alerts the rule's
 * subscribers about report rows that fail the rule expression. doMyNtyRule loads the subscribers
 * and calls initFocusTime, which aligns the inherited lastRunDate and curDate fields to hour
 * starts and decides whether a window is due. It then tests report rows and adds placeholder rows
 * for subscribed services that have no data. pushSLANotifications writes one in-site notice per
 * triggered service for all subscribers, plus one summary push per subscriber. initFocusTime must
 * run before the report query, because it rewrites the window bounds that the query and the notice
 * texts use.
 */
package com.minedex.dsgc.nty.entities.mynty.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommentsUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.PushNtyBean;
import com.minedex.dsgc.nty.entities.mynty.MyNtyRuleEntity;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.APIALABean;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.MyNtyBean;
import com.minedex.dsgc.nty.utils.MyNtyDBUtils;
import com.minedex.dsgc.nty.utils.PushNtyUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APISLANtyEntity extends MyNtyRuleEntity {

	@Override
	protected RtnMsgBean doMyNtyRule(Connection loggingConn) throws Exception {
		RtnMsgBean rmb = RtnMsgBean.initSuccess();
		try {
			List<String> ntyUsers = MyNtyDBUtils.getMNRuleScributeUsers(loggingConn, ruleId);
			// With no subscribers nothing is evaluated, and the initial success result is
			// returned.
			if(ntyUsers != null && ntyUsers.size() > 0) {
				/**
				 * 只统计小时级别的报表：
				 *   1、将最后一次执行时间和当前时间都放到小时级别的起始点
				 *   2、如果 最后一次执行时间 + 执行间隔 > 当前时间，那么直接退出
				 *   3、否则取最后一次执行时间（小时起点）作为开始，当前时间（小时起点）作为结束
				 */
				boolean isContinue = initFocusTime();
				if(isContinue) {
					// The query bounds are the hour-aligned values that initFocusTime has just
					// written into lastRunDate and curDate.
					List<APIALABean> serSlaList = APIALABean.getServRpt(loggingConn, ruleId, lastRunDate, curDate);
					Set<String> hasVaidServs = new HashSet<String>();
					List<APIALABean> triggerSLAList = new ArrayList<APIALABean>();
					if(serSlaList != null && serSlaList.size() > 0) {
						Iterator<APIALABean> its = serSlaList.iterator();
						while(its.hasNext()) {
							APIALABean sla = its.next();
							// Rows with a null or blank service number are neither tested nor
							// recorded as having data, so that service can still get a placeholder
							// below.
							if(sla.getServNo() != null && sla.getServNo().trim().length() > 0) {
								hasVaidServs.add(sla.getServNo());
								boolean validRes = sla.doExpress(ruleExpr);
								// A row triggers an alert when doExpress returns false, meaning
								// the row does not satisfy the rule expression.
								if(!validRes) triggerSLAList.add(sla);
							}
						}
					}
					/**
					 * 如果空数据也不满足规则表达式，
					 * 则为订阅的、没有报表数据的服务新增一条空数据，统一处理，防止漏报。
					 */
					APIALABean dft = new APIALABean();
					// Placeholders are added only when an empty bean also fails the expression;
					// otherwise a service with no report data never alerts.
					if(!dft.doExpress(ruleExpr)) {
						List<String> ruleServList = getRuleSubServList(loggingConn);
						if(ruleServList != null) {
							Iterator<String> rslIters = ruleServList.iterator();
							while(rslIters.hasNext()) {
								String servNo = rslIters.next();
								// The set of services already seen in real rows keeps them from
								// getting a duplicate placeholder.
								if(!hasVaidServs.contains(servNo)) {
									APIALABean servRptDft = new APIALABean();
									servRptDft.setServNo(servNo);
									triggerSLAList.add(servRptDft);
								}
									
							}
						}
					}
					// The count covers both failing report rows and placeholders.
					newAlertCount = triggerSLAList.size();
					pushSLANotifications(loggingConn,triggerSLAList,ntyUsers);
				}
			}
		}catch(Exception e) {
			// Exceptions are not rethrown; the caller learns of the failure only from the returned
			// bean, which carries the exception detail.
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			DSGCLogger.error("DSGC_LOGGING", e, "execute my SLA notification failed! the rule id is "+ruleId);
		}
		return rmb;
	}
	
	/**
	 * 为每条触发的API告警生成站内通知，并向订阅用户推送汇总通知
	 * @param loggingConn
	 * @param slaList
	 * @param ntyUsers
	 */
	private void pushSLANotifications(Connection loggingConn,List<APIALABean> slaList,List<String> ntyUsers) {
		
		if(ntyUsers == null || slaList == null)
			return ;
		List<MyNtyBean> mnbList = new ArrayList<MyNtyBean>();
		Iterator<APIALABean> slaIter = slaList.iterator();
		CommentsUtils cu = CommentsUtils.getCommentsInstance();
		// This template parameter map is shared by all notices; servNo and servName are
		// overwritten for each row, so each text sees only the current service.
		Map<String,String> cmm = new HashMap<String,String>();
		cmm.put("ruleName", ruleTitle);
		cmm.put("ruleExprDesc", getRuleExprDesc());
		cmm.put("ruleSD", CommonUtils.formatDateToStr(lastRunDate, null));
		cmm.put("ruleED", CommonUtils.formatDateToStr(curDate, null));
		
		
		Map<String,String> lkv = CommentsUtils.getLookupValues(loggingConn, "MN_ALA_EXPR_FILEDS");
		// Collects each row's JSON text into a comma-separated details array; for example, rows a
		// and b give {"details":[a,b]}.
		StringBuilder ntyFormat  = new StringBuilder("{\"details\":[");
		int ntyFormatDetailCount = 0;
		while(slaIter.hasNext()) {
			APIALABean sla = slaIter.next();
			
			cmm.put("servNo", sla.getServNo());
			cmm.put("servName", sla.getServName());
			
			MyNtyBean mnb = new MyNtyBean();
			mnb.setMnLevel(getMyNtyLevel());
			mnb.setMnType("API_ALERT");
			mnb.setMnTitle(cu.getComment("CKEY_MN_0012", cmm));
			StringBuilder cntSbd = new StringBuilder();
			cntSbd.append(cu.getComment("CKEY_MN_0013", cmm));
			cntSbd.append("\n");
			cntSbd.append(cu.getComment("CKEY_MN_0014", cmm));
			cntSbd.append("\n");
			cntSbd.append(cu.getComment("CKEY_MN_0015", cmm));
			cntSbd.append("\n");
			cntSbd.append(sla.formatPrint(lkv));
			mnb.setMnCnt(cntSbd.toString());
			mnbList.add(mnb);
			
			if(ntyFormatDetailCount == 0) {
				ntyFormat.append(sla.getJsonStrCnt());
			}else {
				ntyFormat.append(",");
				ntyFormat.append(sla.getJsonStrCnt());
			}
			ntyFormatDetailCount++;
			
		}
		ntyFormat.append("]}");
		// This runs even when mnbList is empty.
		MyNtyDBUtils.pushMyNotifications(loggingConn, mnbList,ntyUsers);
		
		// 每个订阅用户推送一条汇总通知
		if(slaList.size() > 0) {
			List<PushNtyBean> pnbList = new ArrayList<PushNtyBean>();
			Iterator<String> ntyUserIter = ntyUsers.iterator();
			
			// The title is resolved before slaCount is added, so only the short text template sees
			// the count; for example, three triggered services give slaCount "3".
			String ntyTitle = cu.getComment("CKEY_MN_0016",cmm);
			cmm.put("slaCount", slaList.size()+"");
			String ntyShort = cu.getComment("CKEY_MN_0017",cmm);
			while(ntyUserIter.hasNext()) {
				// Every subscriber gets an identical summary: the same title, short text, level
				// and JSON details.
				PushNtyBean pnb = new PushNtyBean(ntyUserIter.next(),"API_ALERT",ntyTitle,ntyShort);
				pnb.setMnLevel(getMyNtyLevel());
				pnb.setCntText("");
				pnb.setCntFormat(ntyFormat.toString());
				pnbList.add(pnb);
			}
			PushNtyUtils.pushNty(loggingConn, pnbList);
		}
	}
	
	/**
	 * Returns an empty list rather than null when the rule has no services. The result set and
	 * statement are closed, but the connection stays open for the caller.
	 */
	private List<String> getRuleSubServList(Connection loggingConn) throws SQLException{
		PreparedStatement queryPs = null;
		ResultSet queryResult = null;
		List<String> servList = new ArrayList<String>();
		try {
			queryPs = loggingConn.prepareStatement("select serv_no from dsgc_mn_services where rule_id = ?");
			queryPs.setString(1, ruleId);
			queryResult = queryPs.executeQuery();
			while(queryResult.next()) {
				servList.add(queryResult.getString("serv_no"));
			}
		}finally {
			DSUtils.close(queryResult);
			DSUtils.close(queryPs);
		}
		return servList;
	}
	
	/**
	 * Example with a one-hour interval: a last run at 10:20 and now 11:40 give the window 10:00 to
	 * 11:00 and return true. If now is 10:50, then 11:00 is later than 10:50, so the method
	 * returns false.
	 */
	private boolean initFocusTime() {
		boolean isContine = false;
		Timestamp lastRunTimeInHour = getTimeInHourLevel(lastRunDate);
		if((lastRunTimeInHour.getTime()+runInterval) <= curDate.getTime()) {
			lastRunDate = lastRunTimeInHour;
			Timestamp curTimeInHour = getTimeInHourLevel(curDate);
			// The interval is checked a second time against the truncated current hour, because
			// truncation can pull curDate back inside the interval.
			if((lastRunTimeInHour.getTime()+runInterval) <= curTimeInHour.getTime()) {
				curDate = curTimeInHour;
				isContine = true;
			}
		}else {
			// When no window is due, curDate is moved back to the aligned last-run hour.
			curDate = lastRunTimeInHour;
		}
		return isContine;
	}
	
	// 截断到整点（分、秒、毫秒清零）
	private Timestamp getTimeInHourLevel(Timestamp d) {
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(d.getTime());
		Calendar dateInHour = Calendar.getInstance();
		// Zeroing the calendar first clears seconds and milliseconds, which the five-field set
		// call leaves untouched. The truncation uses the default time zone.
		dateInHour.setTimeInMillis(0);
		dateInHour.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH), tmp.get(Calendar.HOUR_OF_DAY), 0);
		return new Timestamp(dateInHour.getTimeInMillis());
	}
	
	public static void main(String[] args) {
	}

}
