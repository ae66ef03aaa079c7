/*
 * Reads notification-push settings from the DSGC database: property rows from FND_PROPERTIES, a
 * user's notification configuration joined with DSGC_USER, and lookup meanings and colours for
 * alert level and source. Each method accepts an optional Connection. When it is null, the method
 * opens one through DSUtils.getDSGCDBConnect and closes it in finally. Otherwise it closes only
 * its own statement and result set and leaves the caller's connection open. The SQL_ and CFG_
 * constants supply column names, queries and property keys for callers. Query failures are logged
 * or printed and become null, an empty or partial map, or an NtyInfo left as far as it got.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ystar.nty.bean.NtyInfo;
import com.minedex.dsgc.ystar.nty.bean.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 推送消息对应的数据库处理工具类
 *
 */
public class PushDBUtil {

	
	/**配置项**/
	public static final String MN_NTY_TO_USER_EMAIL="USER_MAIL";//用户邮箱
	public static final String MN_NTY_TO_USER_PHONE="USER_PHONE";//用户手机号码
	public static final String MN_NTY_TO_WECHAT="WE_CHAT";//微信企业号
	/**客户推送配置**/
	public static final String SQL_GET_NTY_TYPE = "select "+MN_NTY_TO_USER_EMAIL+","+MN_NTY_TO_USER_PHONE+","+MN_NTY_TO_WECHAT+
			" from DSGC_USER where USER_ID = ? ";
	/**通用的配置表设计 查询语句设计**/
	public static final String FND_PROPERTY_KEY = "PROPERTY_KEY";
	public static final String FND_PROPERTY_VALUE = "PROPERTY_VALUE";
	public static final String FND_PROPERTY_DESCRIPTION = "PROPERTY_DESCRIPTION";
	
	/**
	 * Takes one ? bound to PROPERTY_KEY; because the key, value and description columns are
	 * selected, getValueByKey can read them back when these constant names are passed in valueArr.
	 */
	public static final String SQL_GET_PROPERTY_VALUE = " select "+FND_PROPERTY_KEY+","+FND_PROPERTY_VALUE+","+FND_PROPERTY_DESCRIPTION+" from fnd_properties s where s.PROPERTY_KEY = ? ";
	//配置表表示
	public static final String CFG_FND_PROPERTIES_CODE = "FND_PROPERTIES";
	//配置表中配置的key的key
	public static final String CFG_PROPERTY_KEY_KEY = "PROPERTY_KEY";
	public static final String CFG_PROPERTY_VALUE_KEY = "PROPERTY_VALUE";
	
	public static final String CFG_MN_NTY_EMAIL_URL_VAL = "MN_NTY_EMAIL_URL";
	public static final String CFG_MN_NTY_SMS_URL_VAL = "MN_NTY_SMS_URL";
	public static final String CFG_MN_NTY_WECHAT_URL_VAL = "MN_NTY_WECHAT_URL";
	
	public static final String CFG_WECHAT_AGENNT_ID_VAL = "WECHAT_AGENNT_ID";
	
	
	/**
	 * 获取钉钉的推送配置
	 */
	public static Map<String, String> getDingDingCfg(Connection conn){
		
		PreparedStatement qps = null;
		ResultSet rs = null;
		Map<String, String> configMap = new HashMap<String, String>();
		// Recorded before conn is reassigned below, so finally can tell a connection opened here
		// from one the caller still owns.
		boolean ownConn = conn == null;
		try {
			// A connection opened here is closed in finally; a connection passed in stays open
			// for the caller.
			if (conn == null) {
				conn = DSUtils.getDSGCDBConnect();
			}
			// Collects every DSGC_DD_ and DSGC_NTY_ prefixed property plus DSGC_HOST into the map,
			// keyed by property_key; a duplicate key keeps the last row read.
			qps = conn.prepareStatement("select property_value,property_key from FND_PROPERTIES where property_key like 'DSGC_DD_%' or property_key like 'DSGC_NTY_%' OR property_key='DSGC_HOST'");
			rs = qps.executeQuery();
			while (rs.next()) {
				configMap.put(rs.getString("property_key"), rs.getString("property_value"));
			}
		} catch (Exception e) {
			DSGCLogger.error("DSGC_LOGGING", e,"获取通知推送配置失败！");
			// Returns null instead of the partial map, so callers can tell a failed read from a
			// read with no matching keys; finally still runs and releases the resources.
			return null;
		}finally {
			DSUtils.close(qps);
			DSUtils.close(rs);
			if (ownConn) {
				DSUtils.close(conn);
			}
		}
		return configMap;
	}
	
	/**
	 * Loads a user's notification settings by joining dsgc_user_nty_cfg with dsgc_user on user_id.
	 * Only the first joined row is used, so a user with several config rows gets whichever row the
	 * database returns first. Returns null both when no row matches, logged as a warning, and when
	 * the query fails, logged as an error.
	 */
	public static User getUserNtyCfg(Connection conn,String userId) {
		
		PreparedStatement qps = null;
		ResultSet rs = null;
		User user = null;
		boolean ownConn = conn == null;
		try {
			if (conn == null) {
				conn = DSUtils.getDSGCDBConnect();
			}
			qps = conn.prepareStatement("SELECT c.mn_way,c.user_id,u.user_description,u.user_phone,u.user_mail,c.mn_level,c.nty_sour FROM dsgc_user_nty_cfg c, dsgc_user u where u.user_id= c.user_id and u.user_id=? ");
			qps.setString(1, userId);
			rs = qps.executeQuery();
			if (rs.next()) {
				user = new User();
				user.setUserMail(rs.getString("user_mail"));
				user.setUserName(rs.getString("user_description"));
				user.setUserPhone(rs.getString("user_phone"));
				user.setMnlevel(rs.getString("mn_level"));
				user.setNtySour(rs.getString("nty_sour"));
				user.setMnWay(rs.getString("mn_way"));
			}else {
				DSGCLogger.warning("DSGC_LOGGING", null,"用户id不存在或预警通知未配置");
			}
		} catch (Exception e) {
			DSGCLogger.error("DSGC_LOGGING", e,"获取通知推送配置失败！");
			return null;
		}finally {
			DSUtils.close(qps);
			DSUtils.close(rs);
			if (ownConn) {
				DSUtils.close(conn);
			}
		}
		return user;
	}
	
	/**
	 * 按预警级别查询MN_LEVEL_LOV，设置级别颜色和含义
	 */
	public static void getMnLevelLkv(Connection conn,NtyInfo ntyInfo,String mnLevel) {
		boolean ownConn = conn == null;

		PreparedStatement qps = null;
		ResultSet rs = null;
		try {
			if (conn == null) {
				conn = DSUtils.getDSGCDBConnect();
			}
			// Looks up mnLevel as a lookup_code under the MN_LEVEL_LOV lookup type; tag becomes
			// the level colour and meaning its label. If several rows match, the last one read
			// wins; if none match, ntyInfo is left unchanged.
			qps = conn.prepareStatement(
                    "SELECT s.meaning,s.tag FROM fnd_lookup_values s WHERE s.lookup_id = (SELECT t.lookup_id FROM fnd_lookup_types t WHERE t.lookup_type = 'MN_LEVEL_LOV') and s.lookup_code=?");
			qps.setString(1, mnLevel);
			rs = qps.executeQuery();
			while (rs.next()) {
				ntyInfo.setMnLevelColor(rs.getString("tag"));
				ntyInfo.setMnLevelMean(rs.getString("meaning"));
			}
		} catch (Exception e) {
			DSGCLogger.error("DSGC_LOGGING", e, "获取通知推送配置失败！");
			return;
		} finally {
			DSUtils.close(qps);
			DSUtils.close(rs);
			if (ownConn) {
				DSUtils.close(conn);
			}
		}
	}

	/**
	 * Follows the same lookup pattern as getMnLevelLkv but over the MN_TYPE lookup type, writing
	 * the source colour from description and the label from meaning. Results arrive only through
	 * ntyInfo, and on failure it keeps whatever was set before the error.
	 */
	public static void getNtySourLkv(Connection conn, NtyInfo ntyInfo,String ntySour) {
		boolean ownConn = conn == null;
		
		PreparedStatement qps = null;
		ResultSet rs = null;
		try {
			if (conn == null) {
				conn = DSUtils.getDSGCDBConnect();
			}
			qps = conn.prepareStatement(
                    "SELECT s.meaning,s.description FROM fnd_lookup_values s WHERE s.lookup_id = (SELECT t.lookup_id FROM fnd_lookup_types t WHERE t.lookup_type = 'MN_TYPE') and s.lookup_code=?");
			qps.setString(1, ntySour);
			rs = qps.executeQuery();
			while (rs.next()) {
				String color = rs.getString("description");
				// Maps the named colour deepRed to an explicit rgb value; any other description
				// passes through unchanged as the colour.
				if (color.equals("deepRed")) {
					ntyInfo.setNtySourColor("rgb(99, 33, 0)");
				} else {
					ntyInfo.setNtySourColor(color);
				}
				ntyInfo.setNtySourMean(rs.getString("meaning"));
			}
		} catch (Exception e) {
			DSGCLogger.error("DSGC_LOGGING", e, "获取通知推送配置失败！");
			return;
		} finally {
			DSUtils.close(qps);
			DSUtils.close(rs);
			if (ownConn) {
				DSUtils.close(conn);
			}
		}
	}

	/**
	 * 获取某个key对应的参数值
	 */
	@SuppressWarnings("static-access")
	public static Map<String, String> getValueByKey(Connection loggingConn, String sql, String[] keyArr,
			String[] valueArr) {
		// Runs the caller-supplied sql, binding keyArr[i] to parameter i+1 in order, and copies
		// the first row's columns named in valueArr into the map under the same names. For
		// example, SQL_GET_PROPERTY_VALUE with keyArr {MN_NTY_EMAIL_URL} and valueArr
		// {PROPERTY_VALUE} yields one PROPERTY_VALUE entry. No matching row yields an empty map.
		Map<String, String> map = new HashMap<>();
		Connection conn = loggingConn;
		PreparedStatement pre = null;
		ResultSet result = null;
		// Set only when the connection is opened here, so finally never closes a connection the
		// caller passed in.
		boolean createNewConnection = false;
		try {
			if (conn == null) {
				conn = DSUtils.getDSGCDBConnect();
				createNewConnection = true;
			}
			pre = conn.prepareStatement(sql);
			if (keyArr != null && keyArr.length > 0) {
				for (int i = 0; i < keyArr.length; i++) {
					pre.setString(i + 1, keyArr[i]);
				}
			}
			result = pre.executeQuery();
			if (result.next()) {
				for (int i = 0; i < valueArr.length; i++) {
					map.put(valueArr[i], result.getString(valueArr[i]));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Only SQLException is caught; on it the map, possibly empty, is returned rather than
			// null.
			return map;
		} finally {
			// 关闭资源
			DSUtils.close(result);
			DSUtils.close(pre);
			if (createNewConnection) {
				DSUtils.close(conn);
			}
		}
		return map;
	}

}
