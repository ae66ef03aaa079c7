/*
 * Inserts notification rows into the send queue as one JDBC batch, one row per non-null bean, each
 * with a fresh UUID key and status W. The single-bean overload and the no-connection overload both
 * lead into the list overload. With no connection given, it opens its own with auto-commit off,
 * commits after the batch and closes it. A caller's connection is neither committed nor closed.
 * Errors are caught and reported through the returned bean, not thrown.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.PushNtyBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PushNtyUtils {


	/**
	 * A null connection makes the list overload open, commit and close a connection of its own.
	 */
	public static RtnMsgBean pushNty(List<PushNtyBean> bpList) {
		return pushNty(null, bpList);
	}
	
	public static RtnMsgBean pushNty(Connection dsgcConn,List<PushNtyBean> bpList) {
		RtnMsgBean res = new RtnMsgBean();
		res.setRtnCode("S");
		res.setRtnMsg("成功推送通知！");
		
		// Records whether this method owns the connection; that flag decides both the commit and
		// the close in finally.
		boolean isNewConnection = false;
		PreparedStatement pushNtyPs = null;
		try {
			// A null or empty list skips all database work and still returns code S.
			if(bpList!=null&&bpList.size()>0) {
				
				if(dsgcConn==null) {
					dsgcConn = DSUtils.getDSGCDBConnect();
					// Auto-commit is off so every row of the batch lands in one transaction,
					// committed after executeBatch.
					dsgcConn.setAutoCommit(false);
					isNewConnection = true;
				}
				pushNtyPs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn, SendNtyJobDBUtils.SQL_PUSH_NTY);
				Iterator<PushNtyBean> its = bpList.iterator();
				PushNtyBean pb;
				while(its.hasNext()) {
					pb = its.next();
					// Null entries are skipped, so the batch can hold fewer rows than the list.
					if(pb!=null) {
						pushNtyPs.setString(1, UUID.randomUUID().toString());
						// Text fields go through the length limiter before binding: 280 for source
						// and title, 480 for short content, 3980 for full text.
						String limitSour = CommonUtils.splitSpecifyLengthStr(pb.getNtySour(), 280);
						pushNtyPs.setString(2,limitSour);
						String limitTitle = CommonUtils.splitSpecifyLengthStr(pb.getNtyTitle(), 280);
						pushNtyPs.setString(3,limitTitle);
                        // Empty short or full content is bound as SQL NULL rather than an empty
                        // string.
                        if (pb.getCntShort() == null || pb.getCntShort().length() == 0) {
                            pushNtyPs.setNull(4, Types.NULL);
                        } else {
                            String limitCntShort = CommonUtils.splitSpecifyLengthStr(pb.getCntShort(), 480);
                            pushNtyPs.setString(4, limitCntShort);
                        }
						if(pb.getCntText()==null||pb.getCntText().length()==0) {
                            pushNtyPs.setNull(5, Types.NULL);
                        } else {
                            String limitCntText = CommonUtils.splitSpecifyLengthStr(pb.getCntText(), 3980);
                            pushNtyPs.setString(5, limitCntText);
                        }
						pushNtyPs.setString(6, pb.getCntFormat());
						pushNtyPs.setString(7, pb.getNtyTo());
						pushNtyPs.setString(8, pb.getNtyForse());
						pushNtyPs.setLong(9, pb.getDelayTime());
						pushNtyPs.setLong(10, pb.getNtyLive());
						pushNtyPs.setString(11, "W");
						pushNtyPs.setLong(12, pb.getRetryInterval());
						pushNtyPs.setLong(13, pb.getRetryLimit());
						pushNtyPs.setInt(14, pb.getMnLevel());
						pushNtyPs.addBatch();
					}
				}
				pushNtyPs.executeBatch();
				// Only a connection opened here is committed; with a caller's connection the rows
				// stay in the caller's transaction.
				if(isNewConnection) {
					dsgcConn.commit();
				}
			}
		} catch (Exception e) {
			// Any exception, including one from opening the connection, turns the result into code
			// E with the stack detail as its message.
			res.setRtnCode("E");
			res.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			DSGCLogger.error("DSGC_LOGGING",e,"push notificatons to sender job failed !");
		}finally {
			DSUtils.close(pushNtyPs);
			if(isNewConnection) {
				DSUtils.close(dsgcConn);
			}
		}
		return res;
	}
	
	/**
	 * A null bean gives an empty list, so the call returns success without touching the database.
	 */
	public static RtnMsgBean pushNty(Connection dsgcConn,PushNtyBean bp) {
		List<PushNtyBean> bpList = new ArrayList<PushNtyBean>();
		if(bp!=null) {
			bpList.add(bp);
		}
		return pushNty(dsgcConn, bpList);
	}
}
