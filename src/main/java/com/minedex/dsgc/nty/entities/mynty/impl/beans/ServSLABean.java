/*
 * Aggregates hourly call statistics per service for a notification rule and time window, and tests
 * each aggregate against an SLA rule expression. getServRpt runs one grouped query over
 * rp_serv_hour for the services bound to the rule. For each service it fills a bean with counts,
 * cost and message-size extremes, and the derived success count, percentages and call-weighted
 * averages. doExpress renders the bean's numbers as a small XML document, rebuilt on every call,
 * and evaluates the rule as an XPath predicate against it. formatPrint and getJsonStrCnt produce a
 * labelled text summary and a minimal JSON object for display.
 */
package com.minedex.dsgc.nty.entities.mynty.impl.beans;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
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

public class ServSLABean {
    private String servNo;
    private long totalCnt = 0l;
    private long totalCntS = 0l;
    private long totalCntF = 0l;
    private long maxCost = 0l;
    private long minCost = 0l;
    private long avgCost = 0l;
    /**
     * rateF starts at 0 and rateS at 100, and getServRpt keeps these defaults when a service has
     * no calls.
     */
    private double rateF = 0d;
    private double rateS = 100d;

    private double minMsgSize = 0d;
    private double maxMsgSize = 0d;
    private double avgMsgSize = 0d;

    private static final String XML_ROOT = "xmlRoot";
    private static final String XML_SUB = "subNode";

    /**
     * Averages are stored per hour row, so weighting by total_times recovers totals: hours with 10
     * calls at 20 and 30 calls at 40 give 200+1200=1400 over 40 calls, an average of 35 rather
     * than 30.
     */
    private static final String querySQL = "select serv_no,sum(total_times) total_cnt," +
            "sum(total_times_f) total_cnt_f," +
            "max(max_cost) t_max_cost,min(min_cost) t_min_cost,sum(total_times*avg_cost) t_all_cost," +
            "max(max_msg_size) t_maxms,min(min_msg_size) t_minms,sum(total_times*avg_msg_size) t_allms " +
            "from rp_serv_hour where " +
            "serv_no in (select tt.serv_no from dsgc_mn_services tt where tt.rule_id = ?) " +
            "and creation_date >= ? and creation_date < ? group by serv_no";

    /**
     * 获取指定时间段内的服务调用统计范围内调用次数、最大耗时、最小耗时、平均耗时、
     * @param loggingConn loggingDB连接.
     * @param ruleId 规则id
     * @param bd 开始时间
     * @param ed 结束时间（不包含）
     * @return ServSLABean 的一个list.
     * @throws SQLException SQL异常.
     */
    public static List<ServSLABean> getServRpt(Connection loggingConn, String ruleId, Timestamp bd, Timestamp ed)
            throws SQLException {
        PreparedStatement queryPs = null;
        ResultSet queryRes = null;
        List<ServSLABean> rtnRes = new ArrayList<ServSLABean>();
        try{
            String sql = querySQL;
            // Bind order is rule id, inclusive start, exclusive end.
            queryPs = loggingConn.prepareStatement(sql);
            queryPs.setString(1,ruleId);
            queryPs.setTimestamp(2,bd);
            queryPs.setTimestamp(3,ed);
            queryRes = queryPs.executeQuery();
            while(queryRes.next()){
                ServSLABean slab = new ServSLABean();
                slab.setServNo(queryRes.getString("serv_no"));
                slab.setTotalCnt(queryRes.getLong("total_cnt"));
                slab.setTotalCntF(queryRes.getLong("total_cnt_f"));
                // Success count is derived as total minus failures, not read from the query.
                slab.setTotalCntS(slab.getTotalCnt() - slab.getTotalCntF());
                slab.setMaxCost(queryRes.getLong("t_max_cost"));
                slab.setMinCost(queryRes.getLong("t_min_cost"));
                long tallCost = queryRes.getLong("t_all_cost");

                slab.setMaxMsgSize(queryRes.getDouble("t_maxms"));
                slab.setMinMsgSize(queryRes.getDouble("t_minms"));
                double tallms = queryRes.getDouble("t_allms");

                // Guards every division; with zero calls the rates keep their defaults and both
                // averages stay 0.
                if(slab.getTotalCnt() > 0){
                    // RoundingMode.UP rounds away from zero at two decimals: 1 failure in 3 calls
                    // gives 33.333… → 33.34, and the 2 successes give 66.67, so the two rates can
                    // sum to 100.01.
                    BigDecimal  bf = BigDecimal.valueOf(slab.getTotalCntF()).multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
                    slab.setRateF(bf.doubleValue());
                    BigDecimal bs = BigDecimal.valueOf(slab.getTotalCntS()).multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(slab.getTotalCnt()), 2, RoundingMode.UP);
                    slab.setRateS(bs.doubleValue());
                    // Long division truncates, e.g. a total cost of 1000 over 3 calls gives 333.
                    slab.setAvgCost(tallCost / slab.getTotalCnt());

                    // Three decimals rounded up, e.g. a total size of 10 over 3 calls gives 3.334.
                    BigDecimal avgm = new BigDecimal(tallms / slab.getTotalCnt()).setScale(3, RoundingMode.UP);
                    slab.setAvgMsgSize(avgm.doubleValue());
                }
                rtnRes.add(slab);
            }
        }finally{
            // The result set and then the statement are closed even when the query throws; the
            // SQLException still propagates, and the connection is left to the caller.
            DSUtils.close(queryRes);
            DSUtils.close(queryPs);
        }
        return rtnRes;
    }

    /**
     * 根据xpath语句进行比较.<br/>
     */
    public boolean doExpress(String expr){
        boolean res = false;
        Document doc = null;
        try{
            // A null or blank expression yields false.
            if(expr != null  && expr.trim().length() > 0){
                doc = DomXmlUtils.parseToXML(this.generateXmlContent());
                // E.g. "rateF > 5 and totalCnt >= 100" becomes /xmlRoot/subNode[rateF > 5 and
                // totalCnt >= 100], and XPath compares the element texts numerically.
                XPath xpathObj = doc.createXPath("/"+XML_ROOT+ "/"+ XML_SUB+ "["+expr.trim()+"]");
                Node findedNode = xpathObj.selectSingleNode(doc);
                if(findedNode != null)
                    res = true;
            }
        }catch(Exception e){
            // Evaluation errors are logged and not rethrown, so the result is false.
            DSGCLogger.error("DSGC_LOGGING",e,"my SLA filter execute failed! servNO="+this.servNo+",expr="+expr+",xmldoc:["+doc.asXML()+"]");
        }
        return res;
    }

    private String generateXmlContent(){
        StringBuilder sbd = new StringBuilder();
        // Element names here are the names a rule expression must use; doubles print through
        // Double.toString, e.g. 33.34 or 0.0.
        sbd.append("<"+XML_ROOT).append("><"+XML_SUB).append(">")

                .append("<totalCnt>").append(this.totalCnt).append("</totalCnt>")
                .append("<totalCntS>").append(this.totalCntS).append("</totalCntS>")
                .append("<totalCntF>").append(this.totalCntF).append("</totalCntF>")

                .append("<maxCost>").append(this.maxCost).append("</maxCost>")
                .append("<minCost>").append(this.minCost).append("</minCost>")
                .append("<avgCost>").append(this.avgCost).append("</avgCost>")

                .append("<rateF>").append(this.rateF).append("</rateF>")
                .append("<rateS>").append(this.rateS).append("</rateS>")

                .append("<minMsgSize>").append(this.minMsgSize).append("</minMsgSize>")
                .append("<maxMsgSize>").append(this.maxMsgSize).append("</maxMsgSize>")
                .append("<avgMsgSize>").append(this.avgMsgSize).append("</avgMsgSize>")

                .append("</"+XML_SUB + ">").append("</"+XML_ROOT+">");
        return sbd.toString();
    }

    /**
     * 格式化输出.<br/>
     */
    public String formatPrint(Map<String,String> lkv){
        // lkv maps field names to display labels, falling back to the field name, e.g.
        // {"totalCnt":"calls"} prints "calls:120" but "totalCntF:3"; only six fields are printed,
        // leaving out success count, success rate and message sizes.
        StringBuilder sbd = new StringBuilder();
        sbd.append("服务执行统计信息如下：\n");
        String totalCntDesc = lkv.get("totalCnt");
        sbd.append(totalCntDesc == null ? "totalCnt" : totalCntDesc).append(":" + this.totalCnt+ "\n");
        String totalCntFDesc = lkv.get("totalCntF");
        sbd.append(totalCntFDesc == null ? "totalCntF" : totalCntFDesc).append(":" + this.totalCntF+ "\n");
        String maxCostDesc = lkv.get("maxCost");
        sbd.append(maxCostDesc == null ? "maxCost" : maxCostDesc).append(":" + this.maxCost+ "\n");
        String minCostDesc = lkv.get("minCost");
        sbd.append(minCostDesc == null ? "minCost" : minCostDesc).append(":" + this.minCost+ "\n");
        String avgCostDesc = lkv.get("avgCost");
        sbd.append(avgCostDesc == null ? "avgCost" : avgCostDesc).append(":" + this.avgCost+ "\n");
        String rateFDesc = lkv.get("rateF");
        sbd.append(rateFDesc == null ? "rateF" : rateFDesc).append(":" + this.rateF+ "\n");
        return sbd.toString();
    }

    /**
     * 返回简单的json串用于前端显示.<br/>
     */
    public String getJsonStrCnt(){
        StringBuilder sbd = new StringBuilder();
        // The service name is looked up from the cache by servNo on every call.
        sbd.append("{\"servNo\":\"").append(this.servNo)
                .append("\",\"servName\":\"").append(SvcInfoCacheHelper.getServName(this.servNo))
                .append("\"}");
        return sbd.toString();
    }
    /******************************字段簇*********************************************************/
    public String getServNo() {
        return servNo;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public long getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(long totalCnt) {
        this.totalCnt = totalCnt;
    }

    public long getTotalCntS() {
        return totalCntS;
    }

    public void setTotalCntS(long totalCntS) {
        this.totalCntS = totalCntS;
    }

    public long getTotalCntF() {
        return totalCntF;
    }

    public void setTotalCntF(long totalCntF) {
        this.totalCntF = totalCntF;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public void setMaxCost(long maxCost) {
        this.maxCost = maxCost;
    }

    public long getMinCost() {
        return minCost;
    }

    public void setMinCost(long minCost) {
        this.minCost = minCost;
    }

    public long getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(long avgCost) {
        this.avgCost = avgCost;
    }

    public double getRateF() {
        return rateF;
    }

    public void setRateF(double rateF) {
        this.rateF = rateF;
    }

    public double getRateS() {
        return rateS;
    }

    public void setRateS(double rateS) {
        this.rateS = rateS;
    }

    public double getMinMsgSize() {
        return minMsgSize;
    }

    public void setMinMsgSize(double minMsgSize) {
        this.minMsgSize = minMsgSize;
    }

    public double getMaxMsgSize() {
        return maxMsgSize;
    }

    public void setMaxMsgSize(double maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public double getAvgMsgSize() {
        return avgMsgSize;
    }

    public void setAvgMsgSize(double avgMsgSize) {
        this.avgMsgSize = avgMsgSize;
    }
}
