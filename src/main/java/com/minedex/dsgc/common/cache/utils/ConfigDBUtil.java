/*
 * Loads configuration cache entries from the cache database and records refresh results back to
 * it. Each row of DSGC_CACHE_REFRESH carries its own query text. loadAllCacheFromDB and
 * loadSpecifyCacheFromDB copy a row into a CCCBean with covertCB, then fetchConfigToBean runs that
 * row's query and lets the ConfigBean chosen by ConfigBeanFactory fill itself from the result.
 * Every method uses the one connection opened by the no-arg constructor. The two load methods and
 * insertLog pass it to DSUtils.close when they finish, so each instance serves one such call,
 * while fetchConfigToBean leaves the connection open for its caller.
 */
package com.minedex.dsgc.common.cache.utils;

import com.minedex.dsgc.common.cache.bean.ConfigBean;
import com.minedex.dsgc.common.cache.bean.ConfigBeanFactory;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 系统环境配置数据库访问工具类
 */
public class ConfigDBUtil {
	/**
	 * Set only by the no-arg constructor, so an instance built with the String constructor keeps
	 * it null and any query on it fails.
	 */
	private Connection conn = null;
	//服务器名称
	private static final String serverName = CommonUtils.getServerName();
	
	public ConfigDBUtil(String s) {
        
    }
    /**
     * 构造函数
     */
	public ConfigDBUtil() {
		conn = DSUtils.getCacheDBConnect();
	}
	
	
	
	/**
	 * 加载配置信息缓存
	 * @param user
	 * @return
	 */
	public Map<String, ConfigBean> loadAllCacheFromDB(String user) throws Exception {
		// Rows that yield no bean are left out, a later row with the same CR_CODE replaces an
		// earlier one, and no rows gives an empty map; SQL failures propagate after the finally
		// block runs.
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM DSGC_CACHE_REFRESH";
		Map<String, ConfigBean> configStore = new HashMap<String, ConfigBean>();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				CCCBean cb = covertCB(rs);//配置信息实体
				if (cb != null) {
					//从数据库加载单个缓存，并添加到全局存储中
					ConfigBean bean = fetchConfigToBean(cb, user);
					if (bean != null) {
						configStore.put(cb.getCrCode(), bean);
					}
				}
			}
		} finally {
			DSUtils.close(rs);
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
		return configStore;
	}
	
	/**
	 * 加载单个配置信息项
	 * @param configCode 配置信息项编码
	 * @param user 当前登录用户
	 * @return 配置信息对象
	 * @throws Exception
	 */
	public ConfigBean loadSpecifyCacheFromDB(String configCode, String user) throws Exception {
		// Only the first matching row is read; the result stays null when no row matches, the row
		// has no refresh query, or its bean fails to load.
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM DSGC_CACHE_REFRESH WHERE CR_CODE = ?";
		ConfigBean cfb = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, configCode);
			rs = ps.executeQuery();
			//配置信息项数据转换为配置对象
			if(rs.next()) {
				CCCBean cb = covertCB(rs);
				if (cb != null) {
					cfb = fetchConfigToBean(cb, user);
				}
			}
		} finally {
			DSUtils.close(rs);
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
		return cfb;
	}
	
	
	/**
	 * 将查询结果转换为配置项对象
	 * @param rs 数据库中查询出来的配置项目数据
	 * @return 配置项对象
	 * @throws Exception
	 */
	private CCCBean covertCB(ResultSet rs) throws Exception {
		// Reads the row the cursor is on without advancing it, so the caller must call next()
		// first; Attr1 is later passed with the code to ConfigBeanFactory.
		CCCBean cb = new CCCBean();

		cb.setCrCode(rs.getString("CR_CODE"));
		cb.setCrName(rs.getString("CR_NAME"));
		cb.setCrRefreshObject(rs.getString("CR_REFRESH_OBJECT"));
		cb.setAttr1(rs.getString("ATTRIBUE1"));
		cb.setAttr2(rs.getString("ATTRIBUE2"));
		cb.setAttr3(rs.getString("ATTRIBUE3"));
		cb.setAttr4(rs.getString("ATTRIBUE4"));
		cb.setAttr5(rs.getString("ATTRIBUE5"));

		return cb;
	}
	
	
	/**
	 * 从数据库加载单个缓存
	 * @param cb 需要转换的配置信息对象
	 * @param user 当前登录用户
	 * @return 数据库中的配置信息项缓存
	 */
	public ConfigBean fetchConfigToBean(CCCBean cb, String user) throws Exception {
		ConfigBean bean = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		//当前配置项没有刷新对象语句，直接返回
		if (cb.getCrRefreshObject() == null) {
			// A NULL CR_REFRESH_OBJECT yields null before any statement is prepared.
			return null;
		}
		try {
			long startTime = System.currentTimeMillis();
			//获取配置项对应的SQL脚本
			String sql = cb.getCrRefreshObject();
			//根据占位符设置环境编码
			if (sql.contains("#envCode")) {
				// Each #envCode becomes the quoted environment code spliced into the text, so with
				// ENV_CODE DEV the stored text WHERE ENV = #envCode runs as WHERE ENV = 'DEV'.
				sql = sql.replace("#envCode", "'"+SystemEnvConstants.ENV_CODE+"'");
			}
			//执行查询
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					  ResultSet.CONCUR_READ_ONLY);
			// Scroll-insensitive and read-only, so the cursor can be repositioned rather than only
			// moved forward.
			rs = ps.executeQuery();
			//创建配置信息实体
			bean = ConfigBeanFactory.createConfigBeanObject(cb.getAttr1(), cb.getCrCode());
			if (bean != null) {
				// The returned boolean alone decides whether the filled bean is returned or
				// dropped.
				boolean res = bean.loadData(cb, rs);
				//记录日志信息
				if (user != null && !"-2".equals(user)) {
					// Timing is logged only when user is neither null nor -2; the null-bean branch
					// below logs regardless.
					DSGCLogger.infoLoadedConfigCache(cb.getCrCode(), System.currentTimeMillis() - startTime + "");
				}	
				if (res) {
					return bean;
				} else {
					return null;
				}
			} else {
				DSGCLogger.infoLoadedConfigCache(cb.getCrCode(), System.currentTimeMillis() - startTime + "");
				return null;
			}
		} finally {
			// The connection is not closed here because the load methods keep using it for later
			// rows.
			DSUtils.close(rs);
			DSUtils.close(ps);
		}

	}
	
	/**
	 * 将缓存刷新结果写入数据库
	 * @param cacheMap
	 * @param status
	 * @param user
	 */
	public void insertLog(Map cacheMap, String status, String user) {
		// For each key, updates this server's row and inserts one when the update count is not
		// exactly 1. Status 1 also sets CACHEREFRESH_STATUS to 1; any other status leaves that
		// column alone on update and writes 0 on insert. Failures are rolled back and printed, not
		// thrown.
		PreparedStatement ps = null;
		try {
			if (cacheMap != null) {
				for (Object key : cacheMap.keySet()) {
					String sql = null;
					// A non-String key throws ClassCastException, which the catch below turns into
					// a rollback.
					String cache = (String) key;
					String server = serverName;
					String cacheStatus = "0";
					if ("1".equals(status)) {
				
						cacheStatus = "1";
						if ("ORACLE".equals(SystemEnvConstants.DB_TYPE)) {
							sql = "Update  DSGC_LOG_CACHEREFESH set "
									+ "CACHE_STATUS=?"
									+ ", LAST_REFRESH_DATE=LAST_UPDATE_DATE,LAST_UPDATE_DATE=SYSDATE,CACHEREFRESH_STATUS='1',last_updated_by=?"
									+ " " + "where server = ?"
									+ " " + "and CACHEITEM=?";
						} else if ("MYSQL".equals(SystemEnvConstants.DB_TYPE)) {
							sql = "Update  DSGC_LOG_CACHEREFESH set "
									+ "CACHE_STATUS=?"
									+ ", LAST_REFRESH_DATE=LAST_UPDATE_DATE,LAST_UPDATE_DATE=CURRENT_TIMESTAMP,CACHEREFRESH_STATUS='1',last_updated_by=?"
									+ " " + "where server = ?"
									+ " " + "and CACHEITEM=?";
						}

					} else {
						if ("ORACLE".equals(SystemEnvConstants.DB_TYPE)) {
							sql = "Update  DSGC_LOG_CACHEREFESH set "
									+ "CACHE_STATUS=?"
									+ ", LAST_REFRESH_DATE=LAST_UPDATE_DATE,LAST_UPDATE_DATE=SYSDATE,last_updated_by=?"
									+ " " + "where server = ?"
									+ " " + "and CACHEITEM=?";
						} else if ("MYSQL".equals(SystemEnvConstants.DB_TYPE)) {
							sql = "Update  DSGC_LOG_CACHEREFESH set "
									+ "CACHE_STATUS=?"
									+ ", LAST_REFRESH_DATE=LAST_UPDATE_DATE,LAST_UPDATE_DATE=CURRENT_TIMESTAMP,last_updated_by=?"
									+ " " + "where server = ?"
									+ " " + "and CACHEITEM=?";
						}

					}
					//执行语句
					ps = conn.prepareStatement(sql);
					ps.setString(1, status);
					ps.setString(2, user);
					ps.setString(3, server);
					ps.setString(4, cache);
					int cacheSize = ps.executeUpdate();
					//更新0条记录，表示之前没有刷新记录，需要新增记录
					if (cacheSize != 1) {
						// Any count other than 1 comes here: 0, as on a first refresh, and also 2
						// or more.
						if ("ORACLE".equals(SystemEnvConstants.DB_TYPE)) {
							// Oracle fills CR_ID from its sequence; the MySQL statement omits
							// CR_ID.
							sql = "insert into DSGC_LOG_CACHEREFESH"
									+ "(CR_ID,SERVER,CACHEITEM,CREATION_DATE,CREATED_BY,LAST_UPDATE_DATE,LAST_UPDATED_BY,LAST_REFRESH_DATE,CACHE_STATUS,CACHEREFRESH_STATUS)"
									+ "values"
									+ "(DSGC_LOG_CACHEREFESH_s.NEXTVAL,"
									+ "?,?,SYSDATE,?,SYSDATE,?,SYSDATE,?,?) ";
						} else if ("MYSQL".equals(SystemEnvConstants.DB_TYPE)) {
							sql = "insert into DSGC_LOG_CACHEREFESH"
									+ "(SERVER,CACHEITEM,CREATION_DATE,CREATED_BY,LAST_UPDATE_DATE,LAST_UPDATED_BY,LAST_REFRESH_DATE,CACHE_STATUS,CACHEREFRESH_STATUS)"
									+ "values"
									+ "(?,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?) ";
						}

						ps = conn.prepareStatement(sql);
						ps.setString(1, server);
						ps.setString(2, cache);
						ps.setString(3, user);
						ps.setString(4, user);
						ps.setString(5, status);
						ps.setString(6, cacheStatus);
						ps.executeUpdate();
					}
				}
			}

		} catch (Exception e) {
			
			if (conn != null) {
				try {
					conn.rollback();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			return;
		} finally {
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
	}



}
