/*
 * Maps integer codes to prepared SQL statements for API call statistics. Two statements read the
 * DAG_LOG_INSTANCE message log. The rest maintain aggregate report tables at five granularities:
 * hour, day, month, year and total. getAPIRPCountPS turns a granularity and an operation (insert,
 * update or select) into one statement code. getSQLPreparedStatement builds the SQL text for a
 * code and prepares it on the caller's connection. Callers bind the parameters and close the
 * returned statement. An unknown code yields null, not an exception.
 */
package com.minedex.dsgc.ess.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class APIRptGatherJobDBUtils {

    /**
     * Codes 1 and 2 read the raw log: first the candidate task list, then the per-task rows to
     * aggregate.
     */
    public static final int SQL_GET_CUR_TASK_LIST_API  = 1;
    public static final int SQL_GET_GATHER_DATA_API  = 2;

    /**
     * Codes 3 to 7 select one report row by client, service and time key; the suffix names the
     * table.
     */
    public static final int SQL_QUERY_RPT_API_HOUR  = 3;
    public static final int SQL_QUERY_RPT_API_DAY  = 4;
    public static final int SQL_QUERY_RPT_API_MONTH = 5;
    public static final int SQL_QUERY_RPT_API_YEAR =  6;
    public static final int SQL_QUERY_RPT_API_TOTAL = 7;

    /**
     * Codes 8 to 12 overwrite all sixteen metric columns of an existing report row.
     */
    public static final int SQL_UPD_RPT_API_HOUR   = 8;
    public static final int SQL_UPD_RPT_API_DAY    = 9;
    public static final int SQL_UPD_RPT_API_MONTH  = 10;
    public static final int SQL_UPD_RPT_API_YEAR   = 11;
    public static final int SQL_UPD_RPT_API_TOTAL  = 12;

    /**
     * Codes 13 to 17 insert a new report row; getAPIRPCountPS reaches every code from 3 to 17.
     */
    public static final int SQL_INST_RPT_API_HOUR  = 13;
    public static final int SQL_INST_RPT_API_DAY   = 14;
    public static final int SQL_INST_RPT_API_MONTH = 15;
    public static final int SQL_INST_RPT_API_YEAR  = 16;
    public static final int SQL_INST_RPT_API_TOTAL = 17;

    /**
     * These granularity codes are a separate numbering from the SQL codes and belong only to
     * getAPIRPCountPS. Passed straight to getSQLPreparedStatement, RP_TYPE_HOUR (5) would silently
     * pick SQL_QUERY_RPT_API_MONTH.
     */
    public static final int RP_TYPE_TOTAL = 1;
    public static final int RP_TYPE_YEAR  = 2;
    public static final int RP_TYPE_MONTH = 3;
    public static final int RP_TYPE_DAY   = 4;
    public static final int RP_TYPE_HOUR  = 5;

    /**
     * Operation codes for getAPIRPCountPS; paired with an RP_TYPE code, they select one of the
     * fifteen report statements.
     */
    public static final int OPER_TYPE_INST = 1;
    public static final int OPER_TYPE_UPD  = 2;
    public static final int OPER_TYPE_SLT  = 3;



    /**
     * Chooses SQL text by exact code match and prepares it on conn. When the code is unknown, null
     * comes back and conn is never used.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        if (SQL_GET_CUR_TASK_LIST_API == sqlCode) {
            // Four parameters: LAST_UPDATE_DATE lower bound (inclusive) and upper bound
            // (exclusive), then CREATION_DATE lower and upper bounds, both inclusive. Rows with a
            // null api_code or csm_code are left out.
            sql  = "select api_code,csm_code,res_code,CREATION_DATE from DAG_LOG_INSTANCE  "
                    + "where LAST_UPDATE_DATE >=? and LAST_UPDATE_DATE < ? and CREATION_DATE >= ? and CREATION_DATE <= ?"
                    + " and api_code is not null and csm_code is not null";

        } else if (SQL_GET_GATHER_DATA_API == sqlCode) {
            // Four parameters in this order: API_CODE, CREATION_DATE inclusive lower bound,
            // CREATION_DATE exclusive upper bound, and last CSM_CODE, even though it is a key like
            // API_CODE.
            sql = "SELECT RES_CODE,REQ_MSG_SIZE,RES_MSG_SIZE,COST_TIME FROM DAG_LOG_INSTANCE "
                    + "WHERE  API_CODE = ? AND CREATION_DATE >= ? AND CREATION_DATE< ? AND CSM_CODE = ?";
        } else if (SQL_QUERY_RPT_API_HOUR == sqlCode) {
            // The selected columns follow the same order as the update SET list, so result column
            // i maps to update parameter i for i from 1 to 16. The hour key takes six parameters:
            // client, serv_no, year, month, day, hour.
            sql = "select total_times,total_1xx,total_2xx,total_200,total_3xx,total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size from RP_API_HOUR "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
        } else if (SQL_QUERY_RPT_API_DAY == sqlCode) {
            // Same columns; the key drops hour, leaving five parameters.
            sql = "select total_times,total_1xx,total_2xx,total_200,total_3xx,total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size from RP_API_DAY "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
        } else if (SQL_QUERY_RPT_API_MONTH == sqlCode) {
            sql = "select total_times,total_1xx,total_2xx,total_200,total_3xx,total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size from RP_API_MONTH "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? ";
        } else if (SQL_QUERY_RPT_API_YEAR == sqlCode) {
            // Year key: client, serv_no, year, three parameters.
            sql = "select total_times,total_1xx,total_2xx,total_200,total_3xx,total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size from RP_API_YEAR "
                    + "where client = ? and serv_no = ? and year = ? ";
        } else if (SQL_QUERY_RPT_API_TOTAL == sqlCode) {
            // The total table has no time key, so only client and serv_no are bound, two
            // parameters.
            sql = "select total_times,total_1xx,total_2xx,total_200,total_3xx,total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size from RP_API_TOTAL "
                    + "where client = ? and serv_no = ? ";
        } else if(SQL_UPD_RPT_API_HOUR == sqlCode){
            // Parameters 1 to 16 are the metrics in select order; 17 to 22 are client, serv_no,
            // year, month, day, hour, for 22 in all.
            sql = "update RP_API_HOUR set total_times = ?,total_1xx = ?,total_2xx = ?,total_200 = ?,total_3xx = ?,"
                    + "total_4xx = ?,total_5xx = ?,total_500 = ?,total_502 = ?,total_504 = ?,max_cost = ?,min_cost = ?,avg_cost = ? "
                    + ",max_msg_size = ?,min_msg_size = ?,avg_msg_size =? "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
        } else if(SQL_UPD_RPT_API_DAY == sqlCode){
            // Sixteen metrics plus five key parameters, 21 in all; month takes 20, year 19 and
            // total 18, each with the same metric block first.
            sql = "update RP_API_DAY set total_times = ?,total_1xx = ?,total_2xx = ?,total_200 = ?,total_3xx = ?,"
                    + "total_4xx = ?,total_5xx = ?,total_500 = ?,total_502 = ?,total_504 = ?,max_cost = ?,min_cost = ?,avg_cost = ?,"
                    + "max_msg_size = ?,min_msg_size = ?,avg_msg_size =? "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
        } else if(SQL_UPD_RPT_API_MONTH == sqlCode){
            sql = "update RP_API_MONTH set total_times = ?,total_1xx = ?,total_2xx = ?,total_200 = ?,total_3xx = ?,"
                    + "total_4xx = ?,total_5xx = ?,total_500 = ?,total_502 = ?,total_504 = ?,max_cost = ?,min_cost = ?,avg_cost = ?,"
                    + "max_msg_size = ?,min_msg_size = ?,avg_msg_size =? "
                    + "where client = ? and serv_no = ? and year = ?  and month = ? ";
        } else if(SQL_UPD_RPT_API_YEAR == sqlCode){
            sql = "update RP_API_YEAR set total_times = ?,total_1xx = ?,total_2xx = ?,total_200 = ?,total_3xx = ?,"
                    + "total_4xx = ?,total_5xx = ?,total_500 = ?,total_502 = ?,total_504 = ?,max_cost = ?,min_cost = ?,avg_cost = ?,"
                    + "max_msg_size = ?,min_msg_size = ?,avg_msg_size =? "
                    + "where client = ? and serv_no = ? and year = ? ";
        } else if(SQL_UPD_RPT_API_TOTAL == sqlCode){
            sql = "update RP_API_TOTAL set total_times = ?,total_1xx = ?,total_2xx = ?,total_200 = ?,total_3xx = ?,"
                    + "total_4xx = ?,total_5xx = ?,total_500 = ?,total_502 = ?,total_504 = ?,max_cost = ?,min_cost = ?,avg_cost = ?,"
                    + "max_msg_size = ?,min_msg_size = ?,avg_msg_size =? "
                    + "where client = ? and serv_no = ? ";
        } else if(SQL_INST_RPT_API_HOUR == sqlCode){
            // Insert order differs from update: client and serv_no are parameters 1 and 2, the
            // metrics 3 to 18, year, month, day and hour 19 to 22, and creation_date 23. Only the
            // hour insert writes creation_date.
            sql = "insert into RP_API_HOUR(client,serv_no,total_times,total_1xx,total_2xx,total_200,total_3xx,"
                    + "total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size,year,month,day,hour,creation_date) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else if(SQL_INST_RPT_API_DAY == sqlCode){
            // 21 parameters: two identifiers, sixteen metrics, then year, month and day.
            sql = "insert into RP_API_DAY(client,serv_no,total_times,total_1xx,total_2xx,total_200,total_3xx,"
                    + "total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size,year,month,day) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else if(SQL_INST_RPT_API_MONTH == sqlCode){
            // 20 parameters, ending with year and month.
            sql = "insert into RP_API_MONTH(client,serv_no,total_times,total_1xx,total_2xx,total_200,total_3xx,"
                    + "total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size,year,month) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else if(SQL_INST_RPT_API_YEAR == sqlCode){
            sql = "insert into RP_API_YEAR(client,serv_no,total_times,total_1xx,total_2xx,total_200,total_3xx,"
                    + "total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size,year) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else if(SQL_INST_RPT_API_TOTAL == sqlCode){
            // 18 parameters: client, serv_no and the sixteen metrics.
            sql = "insert into RP_API_TOTAL(client,serv_no,total_times,total_1xx,total_2xx,total_200,total_3xx,"
                    + "total_4xx,total_5xx,total_500,total_502,total_504,max_cost,min_cost,avg_cost,max_msg_size,min_msg_size,avg_msg_size) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
        }else{
            // An unknown code returns here without touching the connection.
            return null;
        }
        if(ps == null){
            ps = conn.prepareStatement(sql);
        }
        return ps;
    }

    /** 从报文日志中统计数据入库的操作
     *
     * @param conn 数据库连接
     * @param rpType 统计维度
     * @param operType 表操作类型
     */
    public static PreparedStatement getAPIRPCountPS(Connection conn,int rpType,int operType)throws SQLException{
        // Two-level dispatch: rpType picks the table and operType the statement kind. Example:
        // rpType 4 (RP_TYPE_DAY) with operType 2 (OPER_TYPE_UPD) reaches SQL_UPD_RPT_API_DAY, code
        // 9. An unknown rpType, or an unknown operType under a known rpType, falls through to the
        // final null.
        if(RP_TYPE_TOTAL==rpType){
            if(OPER_TYPE_INST==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_INST_RPT_API_TOTAL);
            }else if(OPER_TYPE_UPD==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_UPD_RPT_API_TOTAL);
            }else if(OPER_TYPE_SLT==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_QUERY_RPT_API_TOTAL);
            }
        }else if(RP_TYPE_YEAR==rpType){
            if(OPER_TYPE_INST==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_INST_RPT_API_YEAR);
            }else if(OPER_TYPE_UPD==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_UPD_RPT_API_YEAR);
            }else if(OPER_TYPE_SLT==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_QUERY_RPT_API_YEAR);
            }
        }else if(RP_TYPE_MONTH==rpType){
            if(OPER_TYPE_INST==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_INST_RPT_API_MONTH);
            }else if(OPER_TYPE_UPD==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_UPD_RPT_API_MONTH);
            }else if(OPER_TYPE_SLT==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_QUERY_RPT_API_MONTH);
            }
        }else if(RP_TYPE_DAY==rpType){
            if(OPER_TYPE_INST==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_INST_RPT_API_DAY);
            }else if(OPER_TYPE_UPD==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_UPD_RPT_API_DAY);
            }else if(OPER_TYPE_SLT==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_QUERY_RPT_API_DAY);
            }
        }else if(RP_TYPE_HOUR==rpType){
            if(OPER_TYPE_INST==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_INST_RPT_API_HOUR);
            }else if(OPER_TYPE_UPD==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_UPD_RPT_API_HOUR);
            }else if(OPER_TYPE_SLT==operType){
                return getSQLPreparedStatement(conn, APIRptGatherJobDBUtils.SQL_QUERY_RPT_API_HOUR);
            }
        }
        // Reached only when no pair matches; callers must check for null before binding.
        return null;
    }

}
