/*
 * Stores, reads, deletes and recompresses message payloads kept in DB tables, in files under a
 * configured root directory, or in both, as chosen by the store type DB, FILE or BOTH. getPayload,
 * storePayload and delPayload route work to the DB helpers, which pick the body or header
 * statement from the type BP or HP. They also route to the file helpers, which all build their
 * path through getPLFileStorePath. DB helpers open their own DSGC connection when given null and
 * close only a connection they opened. A compression flag of "1" means the stored text went
 * through MsgCompressUtil.compress.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PayloadUtils {

	/**
	 * Property key whose value, read through FndPropertiesHelper, is the root directory that every
	 * payload file path starts from.
	 */
	private final static String KEY_LOG_PL_STORE_ROOT_DIR="LOG_PL_STORE_ROOT_DIR";
	
	/**
	 * BOTH reads only the DB copy, and a store type other than DB, BOTH or FILE yields null.
	 * Decompression runs only on a non-null result when plCompress is "1".
	 */
	public static String getPayload(Connection conn, String servNo, String plId, String plType, String plStoreType, String plCompress, Timestamp logDate) throws Exception{
		String payload=null;
		if ("DB".equals(plStoreType) || "BOTH".equals(plStoreType)) {
			payload = getPayloadFromDB(conn, plId, plType, logDate);
		} else if ("FILE".equals(plStoreType)) {
			payload = getPayloadFromFile(servNo, plId, logDate);
		}
		if (payload!=null && "1".equals(plCompress)) {
			payload = MsgCompressUtil.deCompress(payload);
		}
		return payload;
	}

	/**
	 * Returns the id the payload was saved under, or null when nothing was stored, as happens for
	 * a null payload, an unknown store type or a rejected file path.
	 */
	public static String storePayload(Connection conn, String servNo, String trackId, String plId, String payload, String plType,
			String plStoreType,String plCompress, Timestamp logDate) throws Exception {
		String saveedId = null;
		if ("DB".equals(plStoreType)) {
			if ("1".equals(plCompress)) {
				if (payload != null) {
					saveedId = storePLToDB(conn, trackId, plId, MsgCompressUtil.compress(payload), plType, logDate);
				}
			} else {
				saveedId = storePLToDB(conn, trackId, plId, payload, plType, logDate);
			}			
		} else if ("FILE".equals(plStoreType)) {
			if ("1".equals(plCompress)) {
				if (payload != null) {
					saveedId = storePLToFile(servNo, plId, MsgCompressUtil.compress(payload), logDate);
				}
			} else {
				saveedId = storePLToFile(servNo, plId, payload, logDate);
			}
		} else if ("BOTH".equals(plStoreType)) {
			if ("1".equals(plCompress)) {
				if (payload != null) {
					// Compressing once means the DB row and the file hold the same compressed
					// text.
					String payloadCompress = MsgCompressUtil.compress(payload);
					saveedId = storePLToDB(conn, trackId, plId, payloadCompress, plType, logDate);
					// The file is named by the id the DB step returned, so when plId is blank the
					// UUID generated there is reused and both copies share one id.
					saveedId = storePLToFile(servNo, saveedId, payloadCompress, logDate);
				}
			} else {
				saveedId = storePLToDB(conn, trackId, plId, payload, plType, logDate);
				saveedId = storePLToFile(servNo, saveedId, payload, logDate);
			}			
		}
		return saveedId;
	}

	/**
	 * BOTH removes the file first and then the DB row; delPLInFile only prints its errors, so the
	 * DB delete still runs.
	 */
	public static void delPayload(Connection conn, String servNo, String plId, String plType,
			String plStoreType, Timestamp logDate) throws Exception {
		String payload = null;
		if ("DB".equals(plStoreType)) {
			delPLInDB(conn, plId, plType, logDate);
		} else if ("FILE".equals(plStoreType)) {
			delPLInFile(servNo, plId, logDate);			
		} else if ("BOTH".equals(plStoreType)) {
			delPLInFile(servNo, plId, logDate);
			delPLInDB(conn, plId, plType, logDate);			
		}
	}

	
	//将数据库内payload的压缩方式进行修改
	public static void changePLCompressTypeInDB(Connection conn, String plId, String plType, String oldLogCompress, String newLogCompress, Timestamp logDate) throws Exception {
		// Nothing is done when either flag is null or both are equal; any pair other than 1 to 0
		// or 0 to 1 writes the payload back unchanged.
		if (oldLogCompress==null || newLogCompress == null || oldLogCompress.equals(newLogCompress)) {
			return ;
		}
		boolean connNewFlag=false;
		PreparedStatement updPs=null;
		try {
			if (conn == null) {
				conn=DSUtils.getDSGCDBConnect();					
				connNewFlag=true;				
			}

			// Reads the raw stored text, since getPayloadFromDB never decompresses; a missing row
			// ends the call with no update.
			String payload = getPayloadFromDB(conn, plId, plType, logDate);
			if (payload==null) {
				return ;
			}
			if ("1".equals(oldLogCompress) && "0".equals(newLogCompress)) {
				payload = MsgCompressUtil.deCompress(payload);
			} else if ("0".equals(oldLogCompress) && "1".equals(newLogCompress)) {
				payload = MsgCompressUtil.compress(payload);
			}
			

			if ("BP".equals(plType)) {
				updPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_UPD_BODY_PAYLOAD);
			} else if ("HP".equals(plType)) {
				updPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_UPD_HEADER_PAYLOAD);
			}
			if (updPs==null) {
				return;
			}
			long logTimeInMills=System.currentTimeMillis();
			if (logDate!=null) {
				logTimeInMills=logDate.getTime();
			}
			// The range spans three days on each side of the log time: 1000×60×60×24×3 =
			// 259,200,000 ms, so a log time t gives t−259,200,000 to t+259,200,000. A null logDate
			// uses the current time instead.
			Timestamp partionBeginTime = (new Timestamp(logTimeInMills-(1000L*60*60*24*3)));
			Timestamp partionEndTime = (new Timestamp(logTimeInMills+(1000L*60*60*24*3)));
			// Parameter order is payload, range start, range end, plId; the query and delete
			// statements take the range first and plId third.
			updPs.setString(1, payload);
			updPs.setTimestamp(2, partionBeginTime);
			updPs.setTimestamp(3, partionEndTime);
			updPs.setString(4, plId);				
			updPs.executeUpdate();
		} finally {
			DSUtils.close(updPs);
			if (connNewFlag) {
				DSUtils.close(conn);
			}
		}
	}	
	
	public static String getPayloadFromDB(Connection conn, String plId, String plType, Timestamp logDate) throws Exception {
		// A null or blank id returns null before any connection is opened.
		if (plId==null || plId.trim().length()<=0) {
			return null;
		}
		PreparedStatement queryPs=null;
		ResultSet queryRes=null;
		boolean connNewFlag=false;
		try {
			if (conn == null) {
				conn=DSUtils.getDSGCDBConnect();					
				connNewFlag=true;				
			}

			if ("BP".equals(plType)) {
				queryPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_QUERY_BODY_PAYLOAD);
			} else if ("HP".equals(plType)) {
				queryPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_QUERY_HEADER_PAYLOAD);
			}
			if (queryPs==null) {
				return null;
			}
			long logTimeInMills=System.currentTimeMillis();
			if (logDate!=null) {
				logTimeInMills=logDate.getTime();
			}
			Timestamp partionBeginTime = (new Timestamp(logTimeInMills-(1000L*60*60*24*3)));
			Timestamp partionEndTime = (new Timestamp(logTimeInMills+(1000L*60*60*24*3)));
			queryPs.setTimestamp(1, partionBeginTime);
			queryPs.setTimestamp(2, partionEndTime);
			queryPs.setString(3, plId);				
			queryRes=queryPs.executeQuery();
			// Only the first row's PL_CNT column is returned; no row gives null.
			if (queryRes.next()) {
				return queryRes.getString("PL_CNT");
			} 
		} finally {
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
			if (connNewFlag) {
				DSUtils.close(conn);
			}
		}
		return null;
	}

	public static String getPayloadFromFile(String servNo, String plId, Timestamp logDate) throws Exception {
		// Uses the same path rules as storePLToFile, so the same servNo, plId and log day find the
		// written file; a missing file makes the read throw.
		String filePath = getPLFileStorePath(servNo, plId, logDate);
		if (filePath == null || filePath.trim().length()<=0) {
			return null;
		}

		File plFile = new File(filePath);
		return FileUtils.readFileToString(plFile, Charset.forName("utf-8"));
	}

	public static void delPLInDB(Connection conn, String plId, String plType, Timestamp logDate) throws Exception {
		PreparedStatement delPs=null;
		boolean connNewFlag=false;
		try {
			// A null or blank id skips the delete without opening a connection.
			if (plId!=null && plId.trim().length() > 0) {
				if (conn == null) {
					conn=DSUtils.getDSGCDBConnect();					
					connNewFlag=true;
				}
				if ("BP".equals(plType)) {
					delPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_DEL_BODY_PAYLOAD);
				} else if ("HP".equals(plType)) {
					delPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_DEL_HEADER_PAYLOAD);
				}
				if (delPs!=null) {
					long logDateInMills=System.currentTimeMillis();
					if (logDate!=null) {
						logDateInMills=logDate.getTime();
					}
					Timestamp partionBeginTime = (new Timestamp(logDateInMills-(1000L*60*60*24*3)));
					Timestamp partionEndTime = (new Timestamp(logDateInMills+(1000L*60*60*24*3)));
					delPs.setTimestamp(1, partionBeginTime);
					delPs.setTimestamp(2, partionEndTime);
					delPs.setString(3, plId);					
					delPs.executeUpdate();
				}
			}
		} finally {
			DSUtils.close(delPs);
			if (connNewFlag) {
				DSUtils.close(conn);
			}
		}
	}

	/**
	 * Unlike the DB delete, failures here are printed and swallowed, so callers never learn that a
	 * file could not be removed.
	 */
	public static void delPLInFile(String servNo, String plId, Timestamp logDate) {
		try {
			String path = getPLFileStorePath(servNo, plId, logDate);
			if (path!=null) {
				File file = new File(path);
				if (file.exists()) {
					// The file is removed immediately.
					FileUtils.forceDelete(file);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static String storePLToDB(Connection conn, String trackId, String plId, String payload, String plType,Timestamp logDate) throws Exception {
		// A null result means there is nothing to store, so no connection is opened.
		String saveedId = getToSaveId(plId, payload);
		if (saveedId == null) {
			return saveedId;
		}

		PreparedStatement insertPs=null;
		boolean connNewFlag=false;
		try {
			if (conn == null) {
				conn=DSUtils.getDSGCDBConnect();					
				connNewFlag=true;				
			}

			if ("BP".equals(plType)) {
				insertPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_INSERT_BODY_PAYLOAD);
			} else if ("HP".equals(plType)) {
				insertPs = PayloadDBUtils.getSQLPreparedStatement(conn, PayloadDBUtils.SQL_INSERT_HEADER_PAYLOAD);
			}
			// For a type other than BP or HP, the id is returned with no row inserted.
			if (insertPs==null) {
				return saveedId;
			}
			insertPs.setString(1, saveedId);
			insertPs.setString(2, trackId);
			if (payload!=null) {
				insertPs.setString(3, payload);
			} else {
				insertPs.setString(3,"");
			}
			insertPs.setTimestamp(4, logDate);
			insertPs.setTimestamp(5, logDate);
			insertPs.executeUpdate();
		} finally {
			DSUtils.close(insertPs);
			if (connNewFlag) {
				DSUtils.close(conn);
			}
		}
		return saveedId;
	}

	public static String storePLToFile(String servNo, String plId, String payload, Timestamp logDate) throws Exception {
		String saveedId = getToSaveId(plId, payload);
		if (saveedId == null) {
			return saveedId;
		}
		// The file is named by the resolved id, so a blank plId gets a fresh UUID as its name.
		String fullPath = getPLFileStorePath(servNo, saveedId, logDate);
		if (fullPath == null) {
			saveedId = null;
		} else {
			// Writes UTF-8 and overwrites any existing file because append is false; FileUtils
			// creates missing parent directories.
			FileUtils.writeStringToFile(new File(fullPath), payload, Charset.forName("utf-8"), false);
		}

		return saveedId;
	}

	/**
	 * Picks the id to save under: a null or blank plId becomes a random UUID, and a null payload
	 * or the exact text <xml-fragment/> gives null, meaning skip storing.
	 */
	private static String getToSaveId(String plId, String payload) {
		String saveedId = plId;
		if (plId == null || plId.trim().length() == 0) {
			saveedId = UUID.randomUUID().toString();
		}
		if (payload == null || "<xml-fragment/>".equals(payload)) {
			saveedId = null;
		}
		return saveedId;
	}

	public static String getPLFileStorePath(String servNo, String plId, Timestamp logDate) {
		if (plId == null) {
			return null;
		}
		String servNoDir=servNo;
		// Missing, blank or N/A service numbers all share the directory named non.
		if ("N/A".equals(servNo) || servNo == null || servNo.trim().length() ==0) {
			servNoDir = "non";
		}
		//规则：yyyyMM/yyyyMMdd/服务编号/plId

		long logTimeInMillis=System.currentTimeMillis();
		if (logDate!=null) {
			logTimeInMillis=logDate.getTime();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(logTimeInMillis);

		// The day folder is yyyyMMdd in the default time zone and the month folder is its first
		// six characters, giving root/yyyyMM/yyyyMMdd/servNoDir/plId.
		String servFileTimeDate=new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		String servFileTimeMoth=servFileTimeDate.substring(0, 6);

		File dayDir = new File(FndPropertiesHelper.getPropertyValue(KEY_LOG_PL_STORE_ROOT_DIR),servFileTimeMoth + File.separator + servFileTimeDate);
		File plFile = new File(dayDir, servNoDir + File.separator + plId);
		Path dayPath = dayDir.toPath().toAbsolutePath().normalize();
		Path plPath = plFile.toPath().toAbsolutePath().normalize();
		// After normalizing, the file must sit strictly below the day directory; an id or service
		// number whose .. segments lead out of it, or back onto it, gives null.
		if (!plPath.startsWith(dayPath) || plPath.equals(dayPath)) {
			return null;
		}
		return plFile.getAbsolutePath();
	}

	public static void main(String[] args) {
		try {
			String s="women's我们women's我们women's我们women's我们women's我们\nwomen's我们women's我们women's我们\nwomen's我们women's我们women's我们";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
