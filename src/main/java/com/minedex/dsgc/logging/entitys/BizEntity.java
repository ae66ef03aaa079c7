/*
 * Holds one business-key row (service number, track id and ten free columns) and does its own JDBC
 * work on a connection the caller supplies. insertBizInfo writes the fields of the entity passed
 * in, not of this instance, and getPayloadByFlag looks up a stored request or response body by
 * track id. Statements come from BizKeyJobDBUtils, SQLExceptions are rethrown unchecked, and the
 * connection itself is left open for the caller.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.utils.BizKeyJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 业务关键字：一条DSGC_LOG_BIZKEY记录（服务编号、追踪ID及COL1~COL10），以及读取其来源报文
 */
public class BizEntity {

	private String servNo;
	private String trackId;
	private String col1;
	private String col2;
	private String col3;
	private String col4;
	private String col5;
	private String col6;
	private String col7;
	private String col8;
	private String col9;
	private String col10;

	/**
	 * 写入一条业务关键字记录，数据库错误以RuntimeException抛出
	 */
	public void insertBizInfo(BizEntity biz, Connection conn) {
		PreparedStatement insertPs = null;
		try {
			insertPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, BizKeyJobDBUtils.SQL_INSERT_BIZKEY);
			insertPs.setString(1, biz.servNo);
			insertPs.setString(2, biz.trackId);
			// col1..col10 fill parameters 3..12, right after servNo (1) and trackId (2), so the
			// insert SQL must list its columns in that order.
			String[] cols = { biz.col1, biz.col2, biz.col3, biz.col4, biz.col5, biz.col6, biz.col7, biz.col8, biz.col9, biz.col10 };
			for (int i = 0; i < cols.length; i++) {
				insertPs.setString(3 + i, cols[i]);
			}
			insertPs.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			DSUtils.close(insertPs);
		}
	}

	/**
	 * 按追踪ID读取数据库中的请求（REQ）或响应（RES）报文，没有时返回null
	 */
	public String getPayloadByFlag(String plFlag, String trackId, Connection conn) {
		PreparedStatement queryPs = null;
		ResultSet rs = null;
		try {
			// Any flag other than exactly "REQ", including null, selects the response query.
			queryPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn,
					"REQ".equals(plFlag) ? BizKeyJobDBUtils.SQL_QUERY_REQBODY : BizKeyJobDBUtils.SQL_QUERY_RESBODY);
			queryPs.setString(1, trackId);
			rs = queryPs.executeQuery();
			// Only the first matching row is read; any further rows are ignored.
			return rs.next() ? rs.getString("payload_data") : null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// The result set is closed before the statement that produced it.
			DSUtils.close(rs);
			DSUtils.close(queryPs);
		}
	}

	public void setServNo(String servNo) {
		this.servNo = servNo;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public void setCol1(String col1) {
		this.col1 = col1;
	}

	public void setCol2(String col2) {
		this.col2 = col2;
	}

	public void setCol3(String col3) {
		this.col3 = col3;
	}

	public void setCol4(String col4) {
		this.col4 = col4;
	}

	public void setCol5(String col5) {
		this.col5 = col5;
	}

	public void setCol6(String col6) {
		this.col6 = col6;
	}

	public void setCol7(String col7) {
		this.col7 = col7;
	}

	public void setCol8(String col8) {
		this.col8 = col8;
	}

	public void setCol9(String col9) {
		this.col9 = col9;
	}

	public void setCol10(String col10) {
		this.col10 = col10;
	}
}
