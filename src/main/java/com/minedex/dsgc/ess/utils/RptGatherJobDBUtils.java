/*
 * Builds JDBC prepared statements for a job that rolls log records up into service and system
 * report tables at five granularities. getSQLPreparedStatement maps an integer code to a fixed SQL
 * text and prepares it on the caller's connection. getServRPCountPS and getSysRPCountPS turn a
 * report granularity plus an insert, update or select kind into one of those codes and delegate to
 * it. No state is kept between calls, and any code or combination without a matching branch yields
 * null rather than an exception. The RP_REBACK_FLAG statements store, read back and delete rows
 * keyed by cur_id and rp_type.
 */
package com.minedex.dsgc.ess.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Holds three groups of int constants: SQL codes, report granularities and operation kinds. The
 * groups reuse the same numbers, so 1 is SQL_GET_REBACK_LIST, RP_TYPE_TOTAL and OPER_TYPE_INST at
 * once. Passing a constant from the wrong group still compiles and silently selects some other
 * statement, or null. New SQL codes must stay distinct from every other SQL code, because the
 * lookup compares by value only.
 */
public class RptGatherJobDBUtils {
	// 获取上次任务异常中断时，备份的需要统计的实例
	public static final int SQL_GET_REBACK_LIST = 1;
	// 删除备份任务
	public static final int SQL_DEL_REBACK_LIST = 2;
	// 备份当前任务
	public static final int SQL_INSERT_REBACK_LIST = 3;

	// 获取当前任务所需要处理实例的日志记录列表(对于服务统计)
	public static final int SQL_GET_CUR_TASK_LIST_SERV = 4;
	// 获取服务统计所需数据
	public static final int SQL_GET_GATHER_DATA_SERV = 5;
	public static final int SQL_GET_GATHER_DATA2 = 6;
	// 查询服务统计(小时)
	public static final int SQL_QUERY_RPT_SERV_HOUR = 7;
	// 查询服务统计(天)
	public static final int SQL_QUERY_RPT_SERV_DAY = 8;
	// 查询服务统计(月)
	public static final int SQL_QUERY_RPT_SERV_MONTH = 9;
	// 查询服务统计(年)
	public static final int SQL_QUERY_RPT_SERV_YEAR = 10;
	// 查询服务统计(全量)
	public static final int SQL_QUERY_RPT_SERV_TOTAL = 11;
	// 更新服务统计(小时)
	public static final int SQL_UPD_RPT_SERV_HOUR = 12;
	// 更新服务统计(天)
	public static final int SQL_UPD_RPT_SERV_DAY = 13;
	// 更新服务统计(月)
	public static final int SQL_UPD_RPT_SERV_MONTH = 14;
	// 更新服务统计(年)
	public static final int SQL_UPD_RPT_SERV_YEAR = 15;
	// 更新服务统计(全量)
	public static final int SQL_UPD_RPT_SERV_TOTAL = 16;
	// 插入服务统计(小时)
	public static final int SQL_INST_RPT_SERV_HOUR = 17;
	// 插入服务统计(天)
	public static final int SQL_INST_RPT_SERV_DAY = 18;
	// 插入服务统计(月)
	public static final int SQL_INST_RPT_SERV_MONTH = 19;
	// 插入服务统计(年)
	public static final int SQL_INST_RPT_SERV_YEAR = 20;
	// 插入服务统计(全量)
	public static final int SQL_INST_RPT_SERV_TOTAL = 21;
	// 以下为统计系统的取数SQL
	// 查询系统统计(小时)
	public static final int SQL_QUERY_RPT_SYS_HOUR = 22;
	// 查询系统统计(天)
	public static final int SQL_QUERY_RPT_SYS_DAY = 23;
	// 查询系统统计(月)
	public static final int SQL_QUERY_RPT_SYS_MONTH = 24;
	// 查询系统统计(年)
	public static final int SQL_QUERY_RPT_SYS_YEAR = 25;
	// 查询系统统计(全量)
	public static final int SQL_QUERY_RPT_SYS_TOTAL = 26;
	// 更新系统统计(小时)
	public static final int SQL_UPD_RPT_SYS_HOUR = 27;
	// 更新系统统计(天)
	public static final int SQL_UPD_RPT_SYS_DAY = 28;
	// 更新系统统计(月)
	public static final int SQL_UPD_RPT_SYS_MONTH = 29;
	// 更新系统统计(年)
	public static final int SQL_UPD_RPT_SYS_YEAR = 30;
	// 更新系统统计(全量)
	public static final int SQL_UPD_RPT_SYS_TOTAL = 31;
	// 插入系统统计(小时)
	public static final int SQL_INST_RPT_SYS_HOUR = 32;
	// 插入系统统计(天)
	public static final int SQL_INST_RPT_SYS_DAY = 33;
	// 插入系统统计(月)
	public static final int SQL_INST_RPT_SYS_MONTH = 34;
	// 插入系统统计(年)
	public static final int SQL_INST_RPT_SYS_YEAR = 35;
	// 插入系统统计(全量)
	public static final int SQL_INST_RPT_SYS_TOTAL = 36;
	// 获取当前任务所需要处理实例的日志记录列表(对于系统统计)
	public static final int SQL_GET_CUR_TASK_LIST_SYS = 37;
	// 获取系统统计所需数据
	public static final int SQL_GET_GATHER_DATA_SYS = 38;

	// 以下针对报表类型
	// 全量
	public static final int RP_TYPE_TOTAL = 1;
	// 年
	public static final int RP_TYPE_YEAR = 2;
	// 月
	public static final int RP_TYPE_MONTH = 3;
	// 天
	public static final int RP_TYPE_DAY = 4;
	// 小时
	public static final int RP_TYPE_HOUR = 5;

	// 报表操作类型
	// 插入
	public static final int OPER_TYPE_INST = 1;
	// 更新
	public static final int OPER_TYPE_UPD = 2;
	// 查询
	public static final int OPER_TYPE_SLT = 3;

	// 获取指定的SQL语句的PP
	public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
		// Nothing is cached between calls, so ps is still null when the prepare step below is
		// reached.
		PreparedStatement ps = null;
		// The if/else chain fills sql for each known code. Any code outside the chain, such as 0
		// or a negative value, goes to the final else and returns null before conn is used.
		String sql = null;
		if (SQL_GET_REBACK_LIST == sqlCode) {
			// Reads the rows written under a different cur_id for the same report type. Bind 1 is
			// the current cur_id and bind 2 is rp_type. The columns come back in the same order
			// the insert below writes them.
			sql = "select client,receive,serv_no,year,month,day,hour,rp_type,cur_id,creation_date from RP_REBACK_FLAG where cur_id <> ? and rp_type = ?";
		} else if (SQL_DEL_REBACK_LIST == sqlCode) {
			// Uses the same where clause and bind order as the select above, so it deletes exactly
			// the rows that select returned, provided nothing writes in between.
			sql = "delete from RP_REBACK_FLAG where cur_id <> ? and rp_type = ?";
		} else if (SQL_INSERT_REBACK_LIST == sqlCode) {
			// Ten binds in the listed column order: 1 client, 2 receive, 3 serv_no, 4 to 7
			// year/month/day/hour, 8 rp_type, 9 cur_id, 10 creation_date.
			sql = "insert into RP_REBACK_FLAG(client,receive,serv_no,year,month,day,hour,rp_type,cur_id,creation_date) values(?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_GET_CUR_TASK_LIST_SERV == sqlCode) {
			/**
			 * 按最后更新时间范围和创建时间范围筛选实例记录
			 */
			sql = "select SERV_NO,REQ_FROM,INST_STATUS,CREATION_DATE from DSGC_LOG_INSTANCE t where LAST_UPDATE_DATE >=? and LAST_UPDATE_DATE < ? and CREATION_DATE >= ? and CREATION_DATE <= ? and SERV_NO <> 'N/A' and serv_no is not null and REQ_FROM is not null";
		} else if (SQL_GET_GATHER_DATA_SERV == sqlCode) {
			// Only instances whose status is '1' or '0' are counted. Binds are 1 serv_no, 2
			// creation start (inclusive), 3 creation end (exclusive) and 4 req_from. A creation
			// window of [10:00, 11:00) therefore takes a row created at 10:00 but not one created
			// at 11:00.
			sql = "select INST_STATUS,msg_num,msg_size,START_TIME,END_TIME from DSGC_LOG_INSTANCE where (INST_STATUS ='1' or INST_STATUS ='0')  and SERV_NO = ? and CREATION_DATE >= ? and CREATION_DATE< ? and REQ_FROM = ?";
		} else if (SQL_GET_CUR_TASK_LIST_SYS == sqlCode) {
			/**
			 * 按最后更新时间范围和创建时间范围筛选出站日志记录
			 */
			sql = "select SERV_NO,REQ_FROM,SEND_TO,STATUS,CREATION_DATE from DSGC_LOG_OUTBOUND t where LAST_UPDATE_DATE >=? and LAST_UPDATE_DATE < ? and CREATION_DATE >= ? and CREATION_DATE <= ? and SERV_NO <> 'N/A' and serv_no is not null and REQ_FROM is not null and send_to is  not null";
		} else if (SQL_GET_GATHER_DATA_SYS == sqlCode) {
			// The outbound columns are aliased to the labels and positions of the service gather
			// query: STATUS, msg_num (always the constant 0), msg_size, START_TIME, END_TIME. The
			// same reading logic can therefore handle either result. Unlike the service query, any
			// non-null status is kept. Binds are serv_no, the creation start (inclusive), the
			// creation end (exclusive), req_from and send_to.
			sql = "select STATUS,0 msg_num,req_msg_size msg_size,REQ_TIME START_TIME,RES_TIME END_TIME from DSGC_LOG_OUTBOUND where STATUS is not null  and SERV_NO = ? and CREATION_DATE >= ? and CREATION_DATE< ? and REQ_FROM = ? and SEND_TO = ?";
		} else if (SQL_QUERY_RPT_SERV_HOUR == sqlCode) {
			// All report selects return the same twelve metric columns in the same order. Only the
			// table and the key columns differ. Hour keys are client, serv_no, year, month, day
			// and hour, bound in that order at positions 1 to 6.
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SERV_HOUR where client = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
		} else if (SQL_QUERY_RPT_SERV_DAY == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SERV_DAY where client = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
		} else if (SQL_QUERY_RPT_SERV_MONTH == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SERV_MONTH where client = ? and serv_no = ? and year = ?  and month = ? ";
		} else if (SQL_QUERY_RPT_SERV_YEAR == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SERV_YEAR where client = ? and serv_no = ? and year = ? ";
		} else if (SQL_QUERY_RPT_SERV_TOTAL == sqlCode) {
			// The total report has no time columns, so the key is only client and serv_no, bound
			// at positions 1 and 2.
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SERV_TOTAL where client = ? and serv_no = ? ";
		} else if (SQL_UPD_RPT_SERV_HOUR == sqlCode) {
			// In updates the twelve metric values come first, in select order, at binds 1 to 12.
			// The keys follow. For the hour table these are client at 13 through hour at 18, 18
			// binds in all.
			sql = "update RP_SERV_HOUR set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
		} else if (SQL_UPD_RPT_SERV_DAY == sqlCode) {
			sql = "update RP_SERV_DAY set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
		} else if (SQL_UPD_RPT_SERV_MONTH == sqlCode) {
			sql = "update RP_SERV_MONTH set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and serv_no = ? and year = ?  and month = ? ";
		} else if (SQL_UPD_RPT_SERV_YEAR == sqlCode) {
			sql = "update RP_SERV_YEAR set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and serv_no = ? and year = ? ";
		} else if (SQL_UPD_RPT_SERV_TOTAL == sqlCode) {
			// Total update: the metrics at binds 1 to 12, then client at 13 and serv_no at 14.
			sql = "update RP_SERV_TOTAL set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and serv_no = ? ";
		} else if (SQL_INST_RPT_SERV_HOUR == sqlCode) {
			// Inserts use a different layout from updates. client and serv_no come first, the
			// twelve metrics follow at binds 3 to 14, and the time columns go last. For an hour
			// row, year is 15, month 16, day 17, hour 18 and creation_date 19.
			sql = "insert into RP_SERV_HOUR(client,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month,day,hour,creation_date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SERV_DAY == sqlCode) {
			// The day insert has 17 binds: year at 15, month at 16 and day at 17, with no hour and
			// no creation_date column.
			sql = "insert into RP_SERV_DAY(client,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month,day) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SERV_MONTH == sqlCode) {
			sql = "insert into RP_SERV_MONTH(client,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SERV_YEAR == sqlCode) {
			sql = "insert into RP_SERV_YEAR(client,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SERV_TOTAL == sqlCode) {
			// The total insert has 14 binds, just client, serv_no and the twelve metrics.
			sql = "insert into RP_SERV_TOTAL(client,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
		} else if (SQL_QUERY_RPT_SYS_HOUR == sqlCode) {
			// System report tables add receive as the second key. Hour select binds are client 1,
			// receive 2, serv_no 3, then year, month, day and hour at 4 to 7.
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SYS_HOUR where client = ? and receive = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
		} else if (SQL_QUERY_RPT_SYS_DAY == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SYS_DAY where client = ? and  receive = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
		} else if (SQL_QUERY_RPT_SYS_MONTH == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SYS_MONTH where client = ? and receive = ? and serv_no = ? and year = ?  and month = ? ";
		} else if (SQL_QUERY_RPT_SYS_YEAR == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SYS_YEAR where client = ? and receive = ? and serv_no = ? and year = ? ";
		} else if (SQL_QUERY_RPT_SYS_TOTAL == sqlCode) {
			sql = "select total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size from RP_SYS_TOTAL where client = ? and receive = ? and serv_no = ? ";
		} else if (SQL_UPD_RPT_SYS_HOUR == sqlCode) {
			// The metrics take binds 1 to 12 as in the service updates. The keys continue with
			// client at 13, receive at 14, serv_no at 15, and year to hour at 16 to 19.
			sql = "update RP_SYS_HOUR set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and receive = ? and serv_no = ? and year = ?  and month = ? and day = ? and hour = ? ";
		} else if (SQL_UPD_RPT_SYS_DAY == sqlCode) {
			sql = "update RP_SYS_DAY set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and receive = ? and serv_no = ? and year = ?  and month = ? and day = ? ";
		} else if (SQL_UPD_RPT_SYS_MONTH == sqlCode) {
			sql = "update RP_SYS_MONTH set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and receive = ? and serv_no = ? and year = ?  and month = ? ";
		} else if (SQL_UPD_RPT_SYS_YEAR == sqlCode) {
			sql = "update RP_SYS_YEAR set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and receive = ? and serv_no = ? and year = ? ";
		} else if (SQL_UPD_RPT_SYS_TOTAL == sqlCode) {
			sql = "update RP_SYS_TOTAL set total_times = ? ,total_times_s = ? ,total_times_f = ? ,max_cost = ?,min_cost = ?,avg_cost = ?,max_msg_num = ?,min_msg_num = ?,avg_msg_num = ?,max_msg_size = ?,min_msg_size = ?,avg_msg_size =? where client = ? and receive = ? and serv_no = ? ";
		} else if (SQL_INST_RPT_SYS_HOUR == sqlCode) {
			// The system hour insert has 20 binds: client 1, receive 2, serv_no 3, metrics 4 to
			// 15, year to hour 16 to 19, creation_date 20. Each position is one higher than in the
			// service hour insert because receive is added.
			sql = "insert into RP_SYS_HOUR(client,receive,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month,day,hour,creation_date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SYS_DAY == sqlCode) {
			sql = "insert into RP_SYS_DAY(client,receive,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month,day) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SYS_MONTH == sqlCode) {
			sql = "insert into RP_SYS_MONTH(client,receive,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year,month) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SYS_YEAR == sqlCode) {
			sql = "insert into RP_SYS_YEAR(client,receive,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size,year) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else if (SQL_INST_RPT_SYS_TOTAL == sqlCode) {
			// The system total insert has 15 binds, client, receive and serv_no plus the twelve
			// metrics.
			sql = "insert into RP_SYS_TOTAL(client,receive,serv_no,total_times,total_times_s,total_times_f,max_cost,min_cost,avg_cost,max_msg_num,min_msg_num,avg_msg_num,max_msg_size,min_msg_size,avg_msg_size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
		} else {
			// Returns before any statement is prepared, so an unknown code costs no database call.
			// Callers must check for null before binding.
			return null;
		}

		if (null == ps) {
			// Each call creates a new statement on conn and nothing here closes it, so the caller
			// must close it. Repeated calls for the same code return distinct statements.
			ps = conn.prepareStatement(sql);
		}

		// Any SQLException from prepareStatement reaches the caller unchanged.
		return ps;
	}

	/**
	 * Chooses the service report statement in two steps, first by granularity and then by
	 * operation. For example, rpType RP_TYPE_DAY (4) with operType OPER_TYPE_UPD (2) picks
	 * SQL_UPD_RPT_SERV_DAY (13). The bind layout of the result depends on both arguments, so the
	 * binding code must follow the same granularity.
	 */
	public static PreparedStatement getServRPCountPS(Connection conn, int rpType, int operType) throws SQLException {
		// 全量
		if (RptGatherJobDBUtils.RP_TYPE_TOTAL == rpType) {
			// An operType outside 1 to 3 matches no inner branch. Control then falls past the
			// outer chain to the null return at the end.
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SERV_TOTAL);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SERV_TOTAL);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SERV_TOTAL);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_YEAR == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SERV_YEAR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SERV_YEAR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SERV_YEAR);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_MONTH == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SERV_MONTH);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SERV_MONTH);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SERV_MONTH);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_DAY == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SERV_DAY);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SERV_DAY);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SERV_DAY);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_HOUR == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SERV_HOUR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SERV_HOUR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SERV_HOUR);
			}

		}
		// This is reached when rpType is not one of the five RP_TYPE values, or when operType
		// matched no branch for a valid rpType.
		return null;
	}

	/**
	 * Mirrors getServRPCountPS but selects from the RP_SYS_* statements. Their keys add receive,
	 * which shifts every bind position after client by one.
	 */
	public static PreparedStatement getSysRPCountPS(Connection conn, int rpType, int operType) throws SQLException {
		// 全量
		if (RptGatherJobDBUtils.RP_TYPE_TOTAL == rpType) {
			// For example, rpType RP_TYPE_TOTAL (1) with OPER_TYPE_INST (1) gives
			// SQL_INST_RPT_SYS_TOTAL (36), a 15-bind insert.
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SYS_TOTAL);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SYS_TOTAL);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SYS_TOTAL);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_YEAR == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SYS_YEAR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SYS_YEAR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SYS_YEAR);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_MONTH == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SYS_MONTH);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SYS_MONTH);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SYS_MONTH);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_DAY == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SYS_DAY);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SYS_DAY);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SYS_DAY);
			}
		} else if (RptGatherJobDBUtils.RP_TYPE_HOUR == rpType) {
			if (RptGatherJobDBUtils.OPER_TYPE_INST == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_INST_RPT_SYS_HOUR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_UPD == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_UPD_RPT_SYS_HOUR);
			} else if (RptGatherJobDBUtils.OPER_TYPE_SLT == operType) {
				return getSQLPreparedStatement(conn, RptGatherJobDBUtils.SQL_QUERY_RPT_SYS_HOUR);
			}

		}
		// As in the service variant, an unmatched rpType or operType ends here with null, and no
		// statement is prepared.
		return null;
	}
}
