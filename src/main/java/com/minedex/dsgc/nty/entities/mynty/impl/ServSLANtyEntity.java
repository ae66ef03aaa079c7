/*
 * Runs one pass of a service SLA alert rule for the rule's subscribed users. It first aligns the
 * check window to hour boundaries, then loads per-service statistics for that window and collects
 * each service with a non-blank number whose record fails the rule expression. doMyNtyRule drives
 * the pass and must call initFocusTime first, because that method rewrites the inherited
 * lastRunDate and curDate, which the statistics query and the message texts then read. Services
 * linked to the rule but absent from the statistics are added as empty records when an empty
 * record would also fail the expression. pushSLANotifications then stores one personal
 * notification per alerting service for all users and sends each user a single summary push.
 */
package com.minedex.dsgc.nty.entities.mynty.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommentsUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.PushNtyBean;
import com.minedex.dsgc.nty.entities.mynty.MyNtyRuleEntity;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.MyNtyBean;
import com.minedex.dsgc.nty.entities.mynty.impl.beans.ServSLABean;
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

public class ServSLANtyEntity extends MyNtyRuleEntity {

	@Override
	protected RtnMsgBean doMyNtyRule(Connection loggingConn) throws Exception {
		
		RtnMsgBean rmb = RtnMsgBean.initSuccess();
		try {
			// With no subscribed users nothing is queried or sent, and the success result is
			// returned unchanged.
			List<String> ntyUsers = MyNtyDBUtils.getMNRuleScributeUsers(loggingConn, ruleId);//获取订阅告警的用户列表
			if(ntyUsers != null && ntyUsers.size() > 0) {
				// A false result means the aligned window is shorter than runInterval, so this run
				// skips the check and sends nothing.
				boolean isContinue = initFocusTime();
				if(isContinue) {
					// 获取规则关联服务的执行SLA
					List<ServSLABean> serSlaList = ServSLABean.getServRpt(loggingConn,ruleId, lastRunDate,curDate);
					// Collects service numbers that have a statistics row in the window. Rows with
					// a null or blank number are skipped and are neither checked nor recorded.
					Set<String> hasVaidServs = new HashSet<String>();
					List<ServSLABean> triggerSLAList = new ArrayList<ServSLABean>();
					// 检验服务的SLA是否触发告警，触发告警放到待通知列表
					if(serSlaList != null && serSlaList.size() > 0) {
						Iterator<ServSLABean> its = serSlaList.iterator();
						while(its.hasNext()) {
							ServSLABean sla = its.next();
							if(sla.getServNo() != null && sla.getServNo().trim().length() > 0) {
								hasVaidServs.add(sla.getServNo());
								// The expression describes an acceptable SLA, so a service alerts
								// only when its record does not satisfy it.
								boolean validRes = sla.doExpress(ruleExpr);
								if(validRes == false) {// 服务SLA表达式校验不通过触发告警
									triggerSLAList.add(sla);
								}
							}
						}
					}
					// 处理服务无SLA执行记录时判断SLA表达式是否合法
					ServSLABean dft =  new ServSLABean();
					// An empty ServSLABean stands for a service with no statistics in the window.
					// If even that fails the expression, every rule-linked service without a row
					// is alerted as a bean carrying only its number. If it passes, such services
					// are left out.
					if(!dft.doExpress(ruleExpr)) {
						List<String> ruleServList = getRuleSubServList(loggingConn);// 规则关联的服务列表
						if(ruleServList != null) {
							Iterator<String> rslIters = ruleServList.iterator();
							while(rslIters.hasNext()) {
								String servNo = rslIters.next();
								if(hasVaidServs.contains(servNo) == false) {
									ServSLABean servRptDft = new ServSLABean();
									servRptDft.setServNo(servNo);
									triggerSLAList.add(servRptDft);
								}
							}
						}
					}
					
					// Counts both kinds of triggered services: those whose row fails the
					// expression and the rule-linked services that have no row.
					this.newAlertCount = triggerSLAList.size();
					
					pushSLANotifications(loggingConn,triggerSLAList,ntyUsers);// 执行告警通知
				}
			}
			
		}catch (Exception e) {
			// Any exception in the pass, including SQL errors from the lookups, is turned into a
			// failed result whose message holds the exception trace details.
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			DSGCLogger.error("DSGC_LOGGING", e, "execute my SLA notification failed! the rule id is " + ruleId);
		}
		
		return rmb;
	}
	/**
	 * 为触发告警的服务生成通知并推送给订阅用户
	 * @param loggingConn
	 * @param slaList 触发告警的服务SLA列表
	 * @param ntyUsers 订阅用户列表
	 */
	private void pushSLANotifications(Connection loggingConn,List<ServSLABean> slaList, List<String> ntyUsers) {
		// With a null list of users or services nothing is saved or pushed.
		if(ntyUsers == null || slaList == null)
			return;
		List<MyNtyBean> mnbList = new ArrayList<MyNtyBean>();
		
		Iterator<ServSLABean> slaIter = slaList.iterator();
		CommentsUtils cu = CommentsUtils.getCommentsInstance();
		
		// Shared template parameters for every comment key. The rule fields are set once, while
		// servNo and servName are overwritten on each loop pass, so each title and content uses
		// the current service.
		Map<String,String> cmm = new HashMap<String,String>();
		cmm.put("ruleName", this.ruleTitle);
		cmm.put("ruleExprDesc", this.getRuleExprDesc());
		cmm.put("ruleSD", CommonUtils.formatDateToStr(lastRunDate,null));
		cmm.put("ruleED", CommonUtils.formatDateToStr(curDate,null));
		// Maps statistics field keys to display labels. formatPrint receives this map for each
		// service.
		Map<String, String> lkv = CommentsUtils.getLookupValues(loggingConn, "MN_SLA_EXPR_FILEDS");

		// Builds one JSON object whose details array gets one getJsonStrCnt entry per triggered
		// service. All users share this object.
		StringBuilder ntyFormat = new StringBuilder("{\"details\":[");
		int ntyFormatDetailCount = 0;
		while(slaIter.hasNext()) {
			ServSLABean sla = slaIter.next();
			cmm.put("servNo", sla.getServNo());
			cmm.put("servName", SvcInfoCacheHelper.getServName(sla.getServNo()));
			
			// 告警通知主要信息
			MyNtyBean mnb = new MyNtyBean();
			mnb.setMnLevel(this.getMyNtyLevel());
			mnb.setMnType("SERV_ALERT");
			mnb.setMnTitle(cu.getComment("CKEY_MN_0006", cmm));
			// 告警内容说明
			StringBuilder cntSbd = new StringBuilder();
			cntSbd.append(cu.getComment("CKEY_MN_0007", cmm));cntSbd.append("\n");
			cntSbd.append(cu.getComment("CKEY_MN_0008", cmm));cntSbd.append("\n");
			cntSbd.append(cu.getComment("CKEY_MN_0009", cmm));cntSbd.append("\n");
			
			cntSbd.append(sla.formatPrint(lkv));
			mnb.setMnCnt(cntSbd.toString());
			mnbList.add(mnb);
			
			// 格式化输出内容
			if(ntyFormatDetailCount == 0) {
				// A comma is written only before entries after the first, so there is no leading
				// or trailing comma. With two services the result is {"details":[d1,d2]}.
				ntyFormat.append(sla.getJsonStrCnt());
			}else {
				ntyFormat.append(",");
				ntyFormat.append(sla.getJsonStrCnt());
			}
			ntyFormatDetailCount++;
		}
		
		// Closes the array before the batch save. The personal notifications, one per triggered
		// service, are saved for all users in a single call.
		ntyFormat.append("]}");
		// 批量保存个人告警通知
		MyNtyDBUtils.pushMyNotifications(loggingConn, mnbList, ntyUsers);
		
		// 推送告警通知
		if(slaList.size() > 0) {
			// Sends one push per user rather than one per service. The individual services appear
			// only inside the shared details JSON.
			List<PushNtyBean> pnbList = new ArrayList<>();
			Iterator<String> ntyUserIter = ntyUsers.iterator();
			String ntyTitle = cu.getComment("CKEY_MN_0010", cmm);

			// slaCount is added after the title has been rendered, so only the short text
			// CKEY_MN_0011 can use the number of alerting services.
			cmm.put("slaCount", slaList.size() + "");
			String ntyShort = cu.getComment("CKEY_MN_0011", cmm);
			while(ntyUserIter.hasNext()) {
				PushNtyBean pnb = new PushNtyBean(ntyUserIter.next(), "SERV_ALERT", ntyTitle, ntyShort);
				// The push body text stays empty. The structured service list travels in cntFormat
				// instead.
				pnb.setCntText("");
				pnb.setMnLevel(this.getMyNtyLevel());
				pnb.setCntFormat(ntyFormat.toString());
				pnbList.add(pnb);
			}
			PushNtyUtils.pushNty(loggingConn, pnbList);
		}
	}
	/**
	 * 获取规则订阅的服务
	 * @param loggingConn
	 * @return 服务编号列表
	 * @throws SQLException
	 */
	private List<String> getRuleSubServList(Connection loggingConn) throws SQLException{
		PreparedStatement queryPs = null;
		ResultSet queryResult = null;
		List<String> servList = new ArrayList<String>();
		try {
			// Lists every service linked to the rule, whether or not it has statistics in the
			// window.
			queryPs = loggingConn.prepareStatement("select serv_no from dsgc_mn_services where rule_id = ?");
			queryPs.setString(1, ruleId);
			queryResult = queryPs.executeQuery();
			while(queryResult.next()) {
				servList.add(queryResult.getString("serv_no"));
			}
		}finally {
			// The result set is closed before its statement. Both are closed even when the query
			// throws, and the exception then reaches doMyNtyRule's catch.
			DSUtils.close(queryResult);
			DSUtils.close(queryPs);
		}
		// Never returns null. The result is an empty list when the rule has no linked services.
		return servList;
	}
	/**
	 * 初始化校验时间和SLA间隔时长，小于SLA时间返回false,不执行SLA校验
	 * @return 是否执行SLA校验
	 */
	private boolean initFocusTime() {
		boolean isContine = false;

		// 校验起始时间按小时取整
		Timestamp lastRunTimeInHour = getTimeInHourLevel(lastRunDate);
		// The start is truncated to its hour before comparing. Example with runInterval of one
		// hour: lastRunDate 10:25 becomes 10:00, and 10:00 + 1h = 11:00 <= curDate 11:40, so the
		// check proceeds.
		if(lastRunTimeInHour.getTime() + runInterval <= curDate.getTime()) {// 校验区间不小于SLA间隔时长，起始时间取整点
			lastRunDate = lastRunTimeInHour;
			Timestamp curTimeInHour = getTimeInHourLevel(curDate);
			// The end is truncated too, and the full interval must still fit. In the example,
			// curDate 11:40 becomes 11:00 and 11:00 <= 11:00, so the window is 10:00 to 11:00.
			// With a half-hour interval, start 10:25 and end 10:40, the first test passes (10:30
			// <= 10:40) but this one fails (10:30 > 10:00). lastRunDate is then already 10:00,
			// curDate stays at 10:40, and false is returned.
			if(lastRunTimeInHour.getTime() + runInterval <= curTimeInHour.getTime()) {// 结束时间取整点后仍不小于SLA间隔时长，则校验结束时间为当前整点
				this.curDate =  curTimeInHour;
				isContine = true;
			}
		}else {// 校验结束时间置为起始时间的整点
			// When the interval does not fit, curDate is set to the truncated start, for example
			// 10:00 for lastRunDate 10:25 and curDate 10:50. lastRunDate itself is left unchanged.
			this.curDate = lastRunTimeInHour;
		}
		
		
		return isContine;
	}
	/**
	 * 将时间截取到小时，分钟及以下置0
	 * @param d
	 * @return 整点时间
	 */
	private Timestamp getTimeInHourLevel(Timestamp d) {

		// Truncates to the hour in the JVM default time zone, for example 10:25:37.123 becomes
		// 10:00:00.000.
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(d.getTime());
		Calendar dateInHour = Calendar.getInstance();
		// set() replaces only year, month, day, hour and minute, so the second and millisecond
		// fields come from this fresh calendar and not from the current clock.
		dateInHour.setTimeInMillis(0);
		dateInHour.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DATE),tmp.get(Calendar.HOUR_OF_DAY),0);
		return new Timestamp(dateInHour.getTimeInMillis());
	}

	public static void main(String[] args) {

	}

}
