/*
 * Holds the lookup codes for the rule-scheduling SQL and a helper that resolves a code through
 * SQLLoader and prepares it on a given connection. main only prints a rule-selection query. That
 * query picks rules whose daily time window covers the current time and which are due to run, and
 * it returns the database time with each row.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.sql.SQLLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MyNtyRuleDBUtils {

    /**
     * These constants are keys that SQLLoader resolves to SQL text, not SQL text themselves.
     */
    public static final String SQL_UPDATE_RULE_STAT = "SQL_UPDATE_RULE_STAT";
    public static final String SQL_INSERT_RULE_STAT = "SQL_INSERT_RULE_STAT";
    public static final String SQL_GET_RULE_TASKS = "SQL_GET_RULE_TASKS";
    public static final String SQL_LOCK_RULE_RUN = "SQL_LOCK_RULE_RUN";
    public static final String SQL_RULE_IS_EXIST = "SQL_RULE_IS_EXIST";
    public static final String SQL_RULE_UPDATE_COUNT = "SQL_RULE_UPDATE_COUNT";
    /**
     * The 2.0 in the query below, read as minutes, treats a rule still marked R as stalled 2
     * minutes after it was claimed (SQL_LOCK_RULE_RUN writes LAST_RUN_TIME).
     */
    public static final double TIME_OUT_BS = 2.0;

    /**
     * The caller owns the returned statement and must close it; an unknown code surfaces however
     * SQLLoader handles it.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn,String sqlCode) throws SQLException {
        return conn.prepareStatement(SQLLoader.sql(sqlCode));
    }


    /**
     * The query is only printed; nothing here runs it against a database.
     */
    public static void main(String[] args) {
        // day_bd and day_ed are time-of-day strings joined to today's date. For example, 08:00:00
        // to 18:00:00 admits a rule only between 8 and 18 today, and rules whose two bounds are
        // equal are excluded. The (+) outer join keeps rules with no running row, and their null
        // rule_stat makes them eligible at once. A rule that is R with no last_run_time is also
        // eligible. run_interval/1000/60/60/24 turns milliseconds into days; for example, 600000
        // adds 10 minutes to last_run_time. rownum caps how many rows come back.
        String sql = "select rule_id,\n" +
                "       rule_title,\n" +
                "       rule_type,\n" +
                "       mn_level,\n" +
                "       day_bd,\n" +
                "       day_ed,\n" +
                "       run_interval,\n" +
                "       disable_time,\n" +
                "       rule_expr,\n" +
                "       RULE_EXPR_DESC,\n" +
                "       extra_attr1,\n" +
                "       extra_attr2,\n" +
                "       extra_attr3,\n" +
                "       rule_stat,\n" +
                "       LAST_RUN_TIME,\n" +
                "       created_by,\n" +
                "       last_updated_by,\n" +
                "       last_update_date,\n" +
                "       sysdate cur_date\n" +
                "  from (select r.rule_id,\n" +
                "               r.rule_title,\n" +
                "               r.rule_type,\n" +
                "               r.mn_level,\n" +
                "               to_date(to_char(sysdate, 'yyyy-MM-dd') || ' ' || r.day_bd,'yyyy-MM-dd hh24:mi:ss') day_bd,\n" +
                "               to_date(to_char(sysdate, 'yyyy-MM-dd') || ' ' || r.day_ed,'yyyy-MM-dd hh24:mi:ss') day_ed,\n" +
                "               r.run_interval,\n" +
                "               r.disable_time,\n" +
                "               r.rule_expr,\n" +
                "               r.RULE_EXPR_DESC,\n" +
                "               r.extra_attr1,\n" +
                "               r.extra_attr2,\n" +
                "               r.extra_attr3,\n" +
                "               i.rule_stat,\n" +
                "               i.LAST_RUN_TIME,\n" +
                "               r.created_by,\n" +
                "               r.last_updated_by,\n" +
                "               r.last_update_date\n" +
                "          from DSGC_MN_RULES r, DSGC_MN_RULES_RUNING i\n" +
                "         where r.disable_time >= sysdate\n" +
                "           and to_date(to_char(sysdate, 'yyyy-MM-dd') || ' ' || r.day_bd,\n" +
                "                       'yyyy-MM-dd hh24:mi:ss') <= sysdate\n" +
                "           and to_date(to_char(sysdate, 'yyyy-MM-dd') || ' ' || r.day_ed,\n" +
                "                       'yyyy-MM-dd hh24:mi:ss') >= sysdate\n" +
                "           and r.day_bd <> r.day_ed\n" +
                "           and r.rule_id = i.rule_id(+)\n" +
                "           and (i.rule_stat is null or (RULE_STAT = 'R' and (last_run_time is null or ((last_run_time + 2.0/60/24)<sysdate))) or \n" +
                "               (i.rule_stat <> 'R' and i.last_run_time is not null and\n" +
                "               (i.last_run_time + r.run_interval / 1000 / 60 / 60 / 24) <=\n" +
                "               sysdate)))\n" +
                " where rownum <= ?";

        System.out.println(sql);
    }

}
