/*
 * Holds one service's API call statistics over a time window and checks them against a filter
 * expression. getServRpt sums the hourly rows of rp_api_hour for every service linked to a rule,
 * then derives per service the non-2xx count, percentage rates and weighted averages. doExpress
 * renders the bean's fields as a small XML document and tests an XPath predicate against it, so an
 * expression names fields by their Java names. formatPrint and getJsonStrCnt turn the same values
 * into labelled text and a short JSON object.
 */
package com.minedex.dsgc.nty.entities.mynty.impl.beans;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class APIALABean {
	
	private String servNo;
	private String servName;
	/**
	 * Call counts summed over the window. totalNon2xx is derived as totalCnt minus total2xx rather
	 * than read from a column.
	 */
	private long totalCnt = 0 ;
	private long total2xx = 0 ;
	private long totalNon2xx = 0 ;
	private long total4xx = 0 ;
	private long total5xx = 0 ;
	private long total500 = 0;
	private long total502 = 0;
	private long total504 = 0;
	
	/**
	 * The defaults describe a service with no calls: 100 percent success and every other rate 0.
	 * getServRpt keeps these defaults when totalCnt is 0, and doExpress evaluates them in that
	 * case.
	 */
	private double rate2xx = 100.0 ;// 成功率2xx
	private double rateNon2xx = 0.0 ;// 异常率
	private double rate4xx = 0.0 ;// 4xx占比
	private double rate5xx = 0.0 ;// 5xx占比
	private double rate500 = 0.0 ;// 500占比
	private double rate502 = 0.0 ;// 502占比
	private double rate504 = 0.0 ;// 504占比
	
	/**
	 * The cost fields hold longs and the message-size fields hold doubles. avgCost and avgMsgSize
	 * are computed in getServRpt, while the min and max values come straight from the query.
	 */
	private long maxCost = 0;
	private long minCost = 0;
	private long avgCost = 0;
	private double minMsgSize = 0.0;
	private double maxMsgSize = 0.0;
	private double avgMsgSize = 0.0;
	
	/**
	 * These element names are written by generateXmlContent and used in the XPath path built by
	 * doExpress, so the two must stay in step.
	 */
	private static final String XML_ROOT = "xmlRoot";
	private static final String XML_SUB = "subNode";
	

	// 规则关联服务在时间区间内的执行统计
	private final static String querySQL = "select serv_no,\n" + 
			"       (select api_name from dsgc_apis where api_code = serv_no) serv_name, \n" + 
			"       sum(total_times) total_cnt,\n" + 
			"       sum(total_2xx) t_total_2xx,\n" + 
			"       sum(total_4xx) t_total_4xx,\n" + 
			"       sum(total_5xx) t_total_5xx,\n" + 
			"       sum(total_500) t_total_500,\n" + 
			"       sum(total_502) t_total_502,\n" + 
			"       sum(total_504) t_total_504,\n" + 
			"       max(max_cost) t_max_cost,\n" + 
			"       min(min_cost) t_min_cost,\n" + 
			"       sum(total_times * avg_cost) t_all_cost,\n" + 
			"       max(max_msg_size) t_maxms,\n" + 
			"       min(min_msg_size) t_minms,\n" + 
			"       sum(total_times * avg_msg_size) t_allms\n" + 
			"  from rp_api_hour\n" + 
			" where serv_no in\n" + 
			"       (select tt.serv_no from dsgc_mn_services tt where tt.rule_id = ?)\n" + 
			"   and creation_date >= ?\n" + 
			"   and creation_date < ?\n" + 
			" group by serv_no";
	/**
	 * 服务执行统计结果
	 * @param loggingConn
	 * @param ruleId
	 * @param bd 校验起始时间
	 * @param ed 校验结束时间
	 * @return 各服务的统计结果
	 * @throws SQLException
	 */
	 public static List<APIALABean> getServRpt(Connection loggingConn,String ruleId,Timestamp bd,Timestamp ed) throws SQLException{
		
		 PreparedStatement queryPs = null;
		 ResultSet queryRes = null;
		 // Returns one bean per service that has at least one hourly row in the window. A linked
		 // service with no rows produces no bean at all. An empty list is returned when nothing
		 // matches.
		 List<APIALABean> rtnRes = new ArrayList<>();
		 try {
			 
			 // The SQL groups hourly rows by serv_no within the half-open range creation_date >=
			 // bd and < ed. Costs and sizes are summed as total_times times the hourly average, so
			 // a later division by totalCnt gives a call-weighted average. serv_name comes from
			 // dsgc_apis through a subselect on api_code.
			 queryPs = loggingConn.prepareStatement(querySQL);
			 queryPs.setString(1, ruleId);
			 queryPs.setTimestamp(2, bd);
			 queryPs.setTimestamp(3, ed);
			 
			 queryRes = queryPs.executeQuery();
			 while(queryRes.next()) {
				 APIALABean slab = new APIALABean();
				 slab.setServNo(queryRes.getString("serv_no"));
				 slab.setServName(queryRes.getString("serv_name"));
				 slab.setTotalCnt(queryRes.getLong("total_cnt"));
				 slab.setTotal2xx(queryRes.getLong("t_total_2xx"));
				 // Computed from totalCnt and total2xx, which are already set at this point.
				 slab.setTotalNon2xx(slab.totalCnt - slab.getTotal2xx());
				 slab.setTotal4xx(queryRes.getLong("t_total_4xx"));
				 slab.setTotal5xx(queryRes.getLong("t_total_5xx"));
				 slab.setTotal500(queryRes.getLong("t_total_500"));
				 slab.setTotal502(queryRes.getLong("t_total_502"));
				 slab.setTotal504(queryRes.getLong("t_total_504"));
				 slab.setMaxCost(queryRes.getLong("t_max_cost"));
				 slab.setMinCost(queryRes.getLong("t_min_cost"));
				 // ResultSet.getLong and getDouble return 0 for SQL NULL, so a missing sum reads
				 // as zero.
				 long tallCost = queryRes.getLong("t_all_cost");
				 slab.setMaxMsgSize(queryRes.getDouble("t_maxms"));
				 slab.setMinMsgSize(queryRes.getDouble("t_minms"));
				 double  tallms = queryRes.getDouble("t_allms");
				 // Rates and averages are computed only when there were calls, which avoids
				 // division by zero. Otherwise the field defaults remain.
				 if(slab.getTotalCnt() > 0) {
					 // Each rate is count * 100 / totalCnt at scale 2, rounded away from zero. For
					 // 1 success out of 3 calls, 100/3 = 33.333… becomes 33.34, and for 2 out of
					 // 3, 66.666… becomes 66.67.
					 BigDecimal rate2xxBD = BigDecimal.valueOf(slab.getTotal2xx()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate2xx(rate2xxBD.doubleValue());
					 // The failure rate is 100 minus the rounded success rate, computed in double.
					 // For 2 of 3 successes it is about 33.33.
					 slab.setRateNon2xx(100 - slab.getRate2xx());
					 
					 BigDecimal rate4xxBD = BigDecimal.valueOf(slab.getTotal4xx()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate4xx(rate4xxBD.doubleValue());
					 BigDecimal rate5xxBD = BigDecimal.valueOf(slab.getTotal5xx()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate5xx(rate5xxBD.doubleValue());
					 BigDecimal rate500BD = BigDecimal.valueOf(slab.getTotal500()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate500(rate500BD.doubleValue());
					 BigDecimal rate502BD = BigDecimal.valueOf(slab.getTotal502()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate502(rate502BD.doubleValue());
					 BigDecimal rate504BD = BigDecimal.valueOf(slab.getTotal504()).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
					 slab.setRate504(rate504BD.doubleValue());
					 
					 // Integer division truncates the result, for example a total cost of 1000
					 // over 3 calls gives 333.
					 slab.setAvgCost(tallCost / slab.getTotalCnt());
					 // The average message size is rounded away from zero at scale 3, for example
					 // 10 / 3 = 3.333… becomes 3.334.
					 BigDecimal avgm = new BigDecimal((tallms / slab.getTotalCnt())).setScale(3,RoundingMode.UP);
					 slab.setAvgMsgSize(avgm.doubleValue());
				 }
				 rtnRes.add(slab);
			 }
		 }finally {
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
		}
		
		return rtnRes;
	}
	 /**
	 * 校验自己的内容是否满足表达式
	 * @param expr XPath过滤表达式
	 * @return 满足表达式时返回true
	 */
	public boolean doExpress(String expr) {

		// A null or blank expression, a non-matching expression, and any parse or evaluation error
		// all give false.
		boolean res = false;
		Document doc = null;
		try {
			
			if(expr != null && expr.trim().length() > 0){
				doc = DomXmlUtils.parseToXML(generateXmlContent());
				 // The expression is used as a predicate on the single subNode, for example
				 // "rate2xx >= 99" becomes /xmlRoot/subNode[rate2xx >= 99]. With rate2xx 98.5 no
				 // node is selected, so the result is false.
				 XPath xpathObj = doc.createXPath("/" + XML_ROOT + "/" + XML_SUB + "[" + expr.trim() + "]");
				 Node findedNode = xpathObj.selectSingleNode(doc);
				 if(findedNode != null)
					 res = true;
			}
		}catch(Exception e) {
			// Errors are logged with the service number, the expression and the generated XML.
			// They are not rethrown.
			DSGCLogger.error("DSGC_LOGGING", e,"my SLA filter execute failed! API_CODE=" + servNo + ",expr=" + expr + ",xmldoc:[" + doc.asXML() + "]");
		}
		return res ;
	}
	private String generateXmlContent() {
		// Element names match the field names exactly, so an XPath predicate must use names such
		// as totalCnt or rate504.
		StringBuilder sbd = new StringBuilder();
		sbd.append("<" + XML_ROOT + "><" + XML_SUB + ">");
		sbd.append("<totalCnt>");sbd.append(totalCnt);sbd.append("</totalCnt>");
		sbd.append("<total2xx>");sbd.append(total2xx);sbd.append("</total2xx>");
		sbd.append("<totalNon2xx>");sbd.append(totalNon2xx);sbd.append("</totalNon2xx>");
		sbd.append("<total4xx>");sbd.append(total4xx);sbd.append("</total4xx>");
		sbd.append("<total5xx>");sbd.append(total5xx);sbd.append("</total5xx>");
		sbd.append("<total500>");sbd.append(total500);sbd.append("</total500>");
		sbd.append("<total502>");sbd.append(total502);sbd.append("</total502>");
		sbd.append("<total504>");sbd.append(total504);sbd.append("</total504>");
		
		// Doubles are appended in Java's default text form, for example 100.0, so XPath
		// comparisons see them as plain numbers.
		sbd.append("<rate2xx>");sbd.append(rate2xx);sbd.append("</rate2xx>");
		sbd.append("<rateNon2xx>");sbd.append(rateNon2xx);sbd.append("</rateNon2xx>");
		sbd.append("<rate4xx>");sbd.append(rate4xx);sbd.append("</rate4xx>");
		sbd.append("<rate5xx>");sbd.append(rate5xx);sbd.append("</rate5xx>");
		sbd.append("<rate500>");sbd.append(rate500);sbd.append("</rate500>");
		sbd.append("<rate502>");sbd.append(rate502);sbd.append("</rate502>");
		sbd.append("<rate504>");sbd.append(rate504);sbd.append("</rate504>");
		
		sbd.append("<maxCost>");sbd.append(maxCost);sbd.append("</maxCost>");
		sbd.append("<minCost>");sbd.append(minCost);sbd.append("</minCost>");
		sbd.append("<avgCost>");sbd.append(avgCost);sbd.append("</avgCost>");
		sbd.append("<minMsgSize>");sbd.append(minMsgSize);sbd.append("</minMsgSize>");
		sbd.append("<maxMsgSize>");sbd.append(maxMsgSize);sbd.append("</maxMsgSize>");
		sbd.append("<avgMsgSize>");sbd.append(avgMsgSize);sbd.append("</avgMsgSize>");
		sbd.append("</" + XML_SUB + "></" + XML_ROOT + ">");
		return sbd.toString(); 
	}
	public String formatPrint(Map<String,String> lkv) {
		// Prints six values only: totalCnt, total2xx and rate2xx on the first line, then maxCost,
		// minCost and avgCost on the second.
		StringBuilder sbd = new StringBuilder();
		sbd.append("服务执行统计信息如下：\n");
		
		String totalCntDesc = lkv.get("totalCnt");
		// Labels come from the lookup map. When a key has no label, the field name itself is
		// printed.
		sbd.append(totalCntDesc == null ? "totalCnt": totalCntDesc);
		sbd.append(":" + totalCnt + "，");
		
		String total2xxDesc = lkv.get("total2xx");
		sbd.append(total2xxDesc == null ? "total2xx": total2xxDesc);
		sbd.append(":" + total2xx + "，");
		
		String rate2xxDesc = lkv.get("rate2xx");
		sbd.append(rate2xxDesc == null ? "rate2xx": rate2xxDesc);
		// A newline ends each group of three values, and full-width commas separate the values
		// within a group.
		sbd.append(":" + rate2xx + "\n");
		
		String maxCostDesc = lkv.get("maxCost");
		sbd.append(maxCostDesc == null ? "maxCost": maxCostDesc);
		sbd.append(":" + maxCost + "，");
		
		String minCostDesc = lkv.get("minCost");
		sbd.append(minCostDesc == null ? "minCost": minCostDesc);
		sbd.append(":" + minCost + "，");
		
		String avgCostDesc = lkv.get("avgCost");
		sbd.append(avgCostDesc == null ? "avgCost": avgCostDesc);
		sbd.append(":" + avgCost + "\n");

		return sbd.toString();
	}

	public String getJsonStrCnt() {
		// Produces {"servNo":"…","servName":"…"} with the values appended exactly as stored.
		StringBuilder sbd = new StringBuilder();
		sbd.append("{\"servNo\":\"");sbd.append(this.servNo);sbd.append("\",");
		sbd.append("\"servName\":\"");sbd.append(this.servName);sbd.append("\"}");
		return sbd.toString();
	}
	
	/**
	 * @return the servNo
	 */
	public String getServNo() {
		return servNo;
	}
	/**
	 * @param servNo the servNo to set
	 */
	public void setServNo(String servNo) {
		this.servNo = servNo;
	}
	/**
	 * @return the servName
	 */
	public String getServName() {
		return servName;
	}

	/**
	 * @param servName the servName to set
	 */
	public void setServName(String servName) {
		this.servName = servName;
	}

	/**
	 * @return the totalCnt
	 */
	public long getTotalCnt() {
		return totalCnt;
	}
	/**
	 * @param totalCnt the totalCnt to set
	 */
	public void setTotalCnt(long totalCnt) {
		this.totalCnt = totalCnt;
	}
	/**
	 * @return the total2xx
	 */
	public long getTotal2xx() {
		return total2xx;
	}
	/**
	 * @param total2xx the total2xx to set
	 */
	public void setTotal2xx(long total2xx) {
		this.total2xx = total2xx;
	}
	/**
	 * @return the total4xx
	 */
	public long getTotal4xx() {
		return total4xx;
	}
	/**
	 * @param total4xx the total4xx to set
	 */
	public void setTotal4xx(long total4xx) {
		this.total4xx = total4xx;
	}
	/**
	 * @return the total500
	 */
	public long getTotal500() {
		return total500;
	}
	/**
	 * @param total500 the total500 to set
	 */
	public void setTotal500(long total500) {
		this.total500 = total500;
	}
	/**
	 * @return the total502
	 */
	public long getTotal502() {
		return total502;
	}
	/**
	 * @param total502 the total502 to set
	 */
	public void setTotal502(long total502) {
		this.total502 = total502;
	}
	/**
	 * @return the total504
	 */
	public long getTotal504() {
		return total504;
	}
	/**
	 * @param total504 the total504 to set
	 */
	public void setTotal504(long total504) {
		this.total504 = total504;
	}
	/**
	 * @return the rate2xx
	 */
	public double getRate2xx() {
		return rate2xx;
	}
	/**
	 * @param rate2xx the rate2xx to set
	 */
	public void setRate2xx(double rate2xx) {
		this.rate2xx = rate2xx;
	}
	/**
	 * @return the rateNon2xx
	 */
	public double getRateNon2xx() {
		return rateNon2xx;
	}
	/**
	 * @param rateNon2xx the rateNon2xx to set
	 */
	public void setRateNon2xx(double rateNon2xx) {
		this.rateNon2xx = rateNon2xx;
	}
	/**
	 * @return the rate4xx
	 */
	public double getRate4xx() {
		return rate4xx;
	}
	/**
	 * @param rate4xx the rate4xx to set
	 */
	public void setRate4xx(double rate4xx) {
		this.rate4xx = rate4xx;
	}
	/**
	 * @return the rate5xx
	 */
	public double getRate5xx() {
		return rate5xx;
	}
	/**
	 * @param rate5xx the rate5xx to set
	 */
	public void setRate5xx(double rate5xx) {
		this.rate5xx = rate5xx;
	}
	/**
	 * @return the rate500
	 */
	public double getRate500() {
		return rate500;
	}
	/**
	 * @param rate500 the rate500 to set
	 */
	public void setRate500(double rate500) {
		this.rate500 = rate500;
	}
	/**
	 * @return the rate502
	 */
	public double getRate502() {
		return rate502;
	}
	/**
	 * @param rate502 the rate502 to set
	 */
	public void setRate502(double rate502) {
		this.rate502 = rate502;
	}
	/**
	 * @return the rate504
	 */
	public double getRate504() {
		return rate504;
	}
	/**
	 * @param rate504 the rate504 to set
	 */
	public void setRate504(double rate504) {
		this.rate504 = rate504;
	}
	/**
	 * @return the maxCost
	 */
	public long getMaxCost() {
		return maxCost;
	}
	/**
	 * @param maxCost the maxCost to set
	 */
	public void setMaxCost(long maxCost) {
		this.maxCost = maxCost;
	}
	/**
	 * @return the minCost
	 */
	public long getMinCost() {
		return minCost;
	}
	/**
	 * @param minCost the minCost to set
	 */
	public void setMinCost(long minCost) {
		this.minCost = minCost;
	}
	/**
	 * @return the avgCost
	 */
	public long getAvgCost() {
		return avgCost;
	}
	/**
	 * @param avgCost the avgCost to set
	 */
	public void setAvgCost(long avgCost) {
		this.avgCost = avgCost;
	}
	/**
	 * @return the minMsgSize
	 */
	public double getMinMsgSize() {
		return minMsgSize;
	}
	/**
	 * @param minMsgSize the minMsgSize to set
	 */
	public void setMinMsgSize(double minMsgSize) {
		this.minMsgSize = minMsgSize;
	}
	/**
	 * @return the maxMsgSize
	 */
	public double getMaxMsgSize() {
		return maxMsgSize;
	}
	/**
	 * @param maxMsgSize the maxMsgSize to set
	 */
	public void setMaxMsgSize(double maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}
	/**
	 * @return the avgMsgSize
	 */
	public double getAvgMsgSize() {
		return avgMsgSize;
	}
	/**
	 * @param avgMsgSize the avgMsgSize to set
	 */
	public void setAvgMsgSize(double avgMsgSize) {
		this.avgMsgSize = avgMsgSize;
	}
	/**
	 * @return the total5xx
	 */
	public long getTotal5xx() {
		return total5xx;
	}
	/**
	 * @param total5xx the total5xx to set
	 */
	public void setTotal5xx(long total5xx) {
		this.total5xx = total5xx;
	}
	/**
	 * @return the totalNon2xx
	 */
	public long getTotalNon2xx() {
		return totalNon2xx;
	}
	/**
	 * @param totalNon2xx the totalNon2xx to set
	 */
	public void setTotalNon2xx(long totalNon2xx) {
		this.totalNon2xx = totalNon2xx;
	}
}
