/*
 * Base for scheduled rule checks, each subclass implementing doMyNtyRule for one rule_type.
 * loadMyNtyRuleTasks reads the rule rows and builds a subclass per row through
 * MyNtyRuleEntityFactory. It copies the columns into fields and claims each rule with lockToRun on
 * a separate autocommit connection, returning only the claimed ones. For each returned task the
 * caller then calls startMyNtyRule. That method runs the subclass and maps the outcome to W on
 * success or F on failure. updRuleRunStat then stores the status, message and time, and adds any
 * new alert count. ruleStat, errorMsg, curDate and newAlertCount carry the state between these
 * steps.
 */
package com.minedex.dsgc.nty.entities.mynty;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.utils.MyNtyRuleDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public abstract class MyNtyRuleEntity {
    /**
     * Rule status codes. lockToRun and the start of startMyNtyRule use R, a successful run leaves
     * W, and a failed or invalid run leaves F.
     */
    public static final String RULE_STAT_F = "F";
    public static final String RULE_STAT_W = "W";
    public static final String RULE_STAT_R = "R";


    protected String ruleId;
    protected String ruleTitle;
    protected String ruleType;
    protected int myNtyLevel;


    protected Timestamp startTimeOfDay;
    protected Timestamp endTimeOfDay;

    protected Long runInterval;
    protected Timestamp disableDate;
    protected String ruleExpr;
    protected String ruleExprDesc;
    protected String extraAttr1;
    protected String extraAttr2;
    protected String extraAttr3;

    protected String errorMsg;
    protected String ruleStat;

    protected Timestamp lastRunDate;
    /**
     * Loaded from the cur_date column and written back by updRuleRunStat as the run time.
     * lastRunDate is set only from LAST_RUN_TIME or from the local clock in lockToRun.
     */
    protected Timestamp curDate;

    protected String createdBy;
    protected String lastUpdatedBy;
    protected Timestamp lastUpddzateDate;

    /**
     * Starts at 0 and is added to the stored alert count only when it is greater than 0.
     */
    protected int newAlertCount = 0;

    /**
     * startMyNtyRule chooses W or F from getRtnCodeIsSuccess on the returned bean. Any exception
     * thrown here is caught and stored as F with the full stack detail.
     */
    protected abstract RtnMsgBean doMyNtyRule(Connection loggingConn) throws Exception;


    public void startMyNtyRule(Connection loggingConn){
        // Set in memory only; the database row was already moved to R by lockToRun.
        this.ruleStat = RULE_STAT_R;
        try{
            // A null or blank rule type fails at once without calling the subclass.
            if(this.ruleType == null || this.ruleType.trim().length() == 0){
                this.ruleStat = RULE_STAT_F;
                this.errorMsg = "the value of rule_type is invalid!";
            }else{
                RtnMsgBean rmb = doMyNtyRule(loggingConn);
                // A null return from doMyNtyRule throws NullPointerException here, which the catch
                // below records as F.
                if(rmb.getRtnCodeIsSuccess()){
                    this.ruleStat = RULE_STAT_W;
                    // Cleared so the stored message does not keep an earlier failure text.
                    this.errorMsg = "";
                }else {
                    this.ruleStat = RULE_STAT_F;
                    this.errorMsg = rmb.getRtnMsg();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            this.errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
            this.ruleStat = RULE_STAT_F;
        }
        // Runs outside the try, so a status row is written after every outcome, including
        // exceptions.
        this.updRuleRunStat(loggingConn);
    }


    /**
     *  根据规则ID，去查询并锁定是否已经存在该锁，不存在就创建
     *  返回表示为，是否锁定成功
     * @return
     */
    private boolean lockToRun(){
        // Claims a rule on its own connection from DSUtils with autocommit on, so the claim is
        // committed at once, whatever the state of loggingConn. It first runs the conditional
        // update SQL_LOCK_RULE_RUN; one or more changed rows means the claim is won. With zero
        // rows, an existing status row means the claim is lost. A missing row is created with
        // status R and the current time, which counts as won. Any exception returns false, so that
        // rule is skipped this round.
        boolean res = false;
        Connection conn = null;
        PreparedStatement updStatPs = null;
        PreparedStatement insertStatPs = null;
        PreparedStatement queryPs = null;
        ResultSet queryRes = null;
        try{
            conn = DSUtils.getDSGCDBConnect();
            conn.setAutoCommit(true);
            updStatPs = MyNtyRuleDBUtils.getSQLPreparedStatement(conn,"SQL_LOCK_RULE_RUN");
            updStatPs.setString(1,RULE_STAT_R);
            updStatPs.setString(2,this.ruleId);
            updStatPs.setString(3,RULE_STAT_R);
            // runInterval is unboxed here. loadMyNtyRuleTasks fills it with getLong, which gives 0
            // for SQL NULL, so it is not null on that path.
            updStatPs.setLong(4,this.runInterval);
            int updRows = updStatPs.executeUpdate();
            if(updRows == 0){
                queryPs = MyNtyRuleDBUtils.getSQLPreparedStatement(conn,"SQL_RULE_IS_EXIST");
                queryPs.setString(1,this.ruleId);
                queryRes = queryPs.executeQuery();
                if(queryRes.next()){
                    res = false;
                }else{
                    insertStatPs = MyNtyRuleDBUtils.getSQLPreparedStatement(conn,"SQL_INSERT_RULE_STAT");
                    // Taken from the JVM clock, not from database time.
                    this.lastRunDate = new Timestamp(System.currentTimeMillis());
                    this.ruleStat = RULE_STAT_R;
                    insertStatPs.setString(1,this.ruleId);
                    insertStatPs.setString(2,this.ruleStat);
                    // loadMyNtyRuleTasks never sets errorMsg, so a freshly loaded rule inserts
                    // null here.
                    insertStatPs.setString(3,this.errorMsg);
                    insertStatPs.setTimestamp(4,this.getLastRunDate());
                    insertStatPs.executeUpdate();
                    res = true;
                }
            }else{
                res = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            res = false;
        }finally {
            DSUtils.close(queryRes);
            DSUtils.close(queryPs);
            DSUtils.close(insertStatPs);
            DSUtils.close(updStatPs);
            DSUtils.close(conn);
        }
        return res;
    }


    /**
     * 更新规则运行状态
     * @param loggingConn
     */
    private void updRuleRunStat(Connection loggingConn){
        // Writes the run result to loggingConn as an update, or an insert when no row matches
        // ruleId, using curDate as the time. A positive newAlertCount then goes through
        // SQL_RULE_UPDATE_COUNT. Exceptions are only printed, so the caller is not told that the
        // write failed, and no commit is issued here.
        PreparedStatement updStatPs = null;
        PreparedStatement insertStatPs = null;
        PreparedStatement updateAlertCountPS = null;
        try{
            updStatPs = MyNtyRuleDBUtils.getSQLPreparedStatement(loggingConn,"SQL_UPDATE_RULE_STAT");
            updStatPs.setString(1, this.ruleStat);
            updStatPs.setString(2, this.errorMsg);
            updStatPs.setTimestamp(3, this.curDate);
            updStatPs.setString(4, this.ruleId);
            int updRows = updStatPs.executeUpdate();
            // Zero updated rows means no status row exists for this ruleId, so one is created with
            // the same values.
            if(updRows == 0){
                insertStatPs = MyNtyRuleDBUtils.getSQLPreparedStatement(loggingConn,"SQL_INSERT_RULE_STAT");
                insertStatPs.setString(1, this.ruleId);
                insertStatPs.setString(2, this.ruleStat);
                insertStatPs.setString(3, this.errorMsg);
                insertStatPs.setTimestamp(4, this.curDate);
                insertStatPs.executeUpdate();
            }
            // A zero or negative count skips this write.
            if(this.newAlertCount > 0){
                updateAlertCountPS = MyNtyRuleDBUtils.getSQLPreparedStatement(loggingConn,"SQL_RULE_UPDATE_COUNT");
                updateAlertCountPS.setInt(1, this.newAlertCount);
                updateAlertCountPS.setString(2, this.ruleId);
                updateAlertCountPS.executeUpdate();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            DSUtils.close(updStatPs);
            DSUtils.close(insertStatPs);
            DSUtils.close(updateAlertCountPS);
        }

    }



    /**
     * 加载可执行的规则列表
     * @param loggingConn
     * @return
     * @throws Exception
     */
    public static MyNtyRuleEntity[] loadMyNtyRuleTasks(Connection loggingConn,int taskLimit) throws Exception{
        // A taskLimit of 0 returns null rather than an empty array, and a negative one makes the
        // array creation throw NegativeArraySizeException. Otherwise the array is sized to
        // taskLimit and filled from index 0 with claimed tasks only. Example: taskLimit 5, three
        // rows read, one lock lost gives [a, b, null, null, null], so callers must stop at the
        // first null.
        if(taskLimit ==0){
            return null;
        }
        MyNtyRuleEntity[] ruleTasks = new MyNtyRuleEntity[taskLimit];
        PreparedStatement queryPs = null;
        ResultSet queryRes = null;
        try{
            queryPs = MyNtyRuleDBUtils.getSQLPreparedStatement(loggingConn,"SQL_GET_RULE_TASKS");
            queryPs.setInt(1,taskLimit);
            queryRes = queryPs.executeQuery();
            int i=0;
            while (queryRes.next()){
                String ruleType = queryRes.getString("rule_type");
                // The factory returns null for an unrecognised rule_type. That row is skipped with
                // no lock attempted and no slot used.
                MyNtyRuleEntity task = MyNtyRuleEntityFactory.getMyNtyRuleEntityInstance(ruleType);
                if(task != null){
                    task.setRuleId(queryRes.getString("rule_id"));
                    task.setRuleTitle(queryRes.getString("rule_title"));
                    task.setRuleType(queryRes.getString("rule_type"));
                    task.setMyNtyLevel(queryRes.getInt("mn_level"));
                    task.setStartTimeOfDay(queryRes.getTimestamp("day_bd"));
                    task.setEndTimeOfDay(queryRes.getTimestamp("day_ed"));
                    // getLong returns 0 for SQL NULL, so a missing interval becomes 0.
                    task.setRunInterval(queryRes.getLong("run_interval"));
                    task.setDisableDate(queryRes.getTimestamp("disable_time"));
                    task.setRuleExpr(queryRes.getString("rule_expr"));
                    task.setRuleExprDesc(queryRes.getString("RULE_EXPR_DESC"));
                    task.setExtraAttr1(queryRes.getString("extra_attr1"));
                    task.setExtraAttr2(queryRes.getString("extra_attr2"));
                    task.setExtraAttr3(queryRes.getString("extra_attr3"));
                    task.setRuleStat(queryRes.getString("rule_stat"));
                    task.setLastRunDate(queryRes.getTimestamp("LAST_RUN_TIME"));
                    task.setCurDate(queryRes.getTimestamp("cur_date"));
                    task.setCreatedBy(queryRes.getString("created_by"));
                    task.setLastUpdatedBy(queryRes.getString("last_updated_by"));
                    task.setLastUpddzateDate(queryRes.getTimestamp("last_update_date"));
                    // Each call opens and closes its own connection, one per loaded row.
                    boolean lockRes = task.lockToRun();
                    if(lockRes){
                        // i advances only on a successful claim, which keeps the filled slots
                        // together at the front.
                        ruleTasks[i] =task;
                        i++;
                    }
                }
            }
        }finally{
            // Only this method's result set and statement are closed; loggingConn stays with the
            // caller.
            DSUtils.close(queryRes);
            DSUtils.close(queryPs);
        }
        return ruleTasks;
    }






    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleTitle() {
        return ruleTitle;
    }

    public void setRuleTitle(String ruleTitle) {
        this.ruleTitle = ruleTitle;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public int getMyNtyLevel() {
        return myNtyLevel;
    }

    public void setMyNtyLevel(int myNtyLevel) {
        this.myNtyLevel = myNtyLevel;
    }

    public Timestamp getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(Timestamp startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public Timestamp getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public void setEndTimeOfDay(Timestamp endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }

    public Long getRunInterval() {
        return runInterval;
    }

    public void setRunInterval(Long runInterval) {
        this.runInterval = runInterval;
    }

    public Timestamp getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Timestamp disableDate) {
        this.disableDate = disableDate;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public String getExtraAttr1() {
        return extraAttr1;
    }

    public void setExtraAttr1(String extraAttr1) {
        this.extraAttr1 = extraAttr1;
    }

    public String getExtraAttr2() {
        return extraAttr2;
    }

    public void setExtraAttr2(String extraAttr2) {
        this.extraAttr2 = extraAttr2;
    }

    public String getExtraAttr3() {
        return extraAttr3;
    }

    public void setExtraAttr3(String extraAttr3) {
        this.extraAttr3 = extraAttr3;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRuleStat() {
        return ruleStat;
    }

    public void setRuleStat(String ruleStat) {
        this.ruleStat = ruleStat;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Timestamp getLastUpddzateDate() {
        return lastUpddzateDate;
    }

    public void setLastUpddzateDate(Timestamp lastUpddzateDate) {
        this.lastUpddzateDate = lastUpddzateDate;
    }

    public Timestamp getLastRunDate() {
        return lastRunDate;
    }

    public void setLastRunDate(Timestamp lastRunDate) {
        this.lastRunDate = lastRunDate;
    }

    public Timestamp getCurDate() {
        return curDate;
    }

    public void setCurDate(Timestamp curDate) {
        this.curDate = curDate;
    }

    public String getRuleExprDesc() {
        return ruleExprDesc;
    }

    public void setRuleExprDesc(String ruleExprDesc) {
        this.ruleExprDesc = ruleExprDesc;
    }

    public int getNewAlertCount() {
        return newAlertCount;
    }

    public void setNewAlertCount(int newAlertCount) {
        this.newAlertCount = newAlertCount;
    }
}
