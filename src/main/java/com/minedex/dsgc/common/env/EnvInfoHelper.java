/*
 * Looks up one environment's connection details and login credentials in the DSGC database and
 * exposes them through getters. The constructors and static factories set the target code, and for
 * the admin variants the admin flag, before calling initEnvInfo. That method reads the
 * DSGC_ENV_INFO_CFG row, then takes credentials from that row or from DSGC_USER_KS for the login
 * user. The no-arg constructor loads nothing, so a helper built with it keeps empty fields until a
 * factory fills them.
 */
package com.minedex.dsgc.common.env;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 
 * 环境信息参考/切换助手类
 */
public class EnvInfoHelper {
	//查询环境信息SQL
	private static final String queryEnvSql = "select ENV_CODE,ENV_NAME,ENV_SEQ,ADMIN_IP,ADMIN_PORT,ADMIN_USER,ADMIN_PD,DSGC_IP,DSGC_PORT,"
			+ "ESB_IP,ESB_PORT,ESB_SSL_PORT,ENV_DESC,REQ_LOCATION,DSGC_ADMIN from DSGC_ENV_INFO_CFG "
			+ "where ENV_CODE = ?";
	//查询用户密钥信息SQL
	private static final String queryUserSql = "select ks_name,ks_passwd from DSGC_USER_KS where user_id = ? and env_code = ?";
	//当前环境编号
	private String curEnvCode = SystemEnvConstants.ENV_CODE;
	//参考环境编号，即当前查看环境编号
	private String spyEnvCode = "";
	//环境admin服务器IP
	private String envAdminIp = "";
	//环境admin服务器端口
	private String envAdminPort = "";
	//环境用户名
	private String envUser = "";
	//环境密码
	private String envPD = "";
	//参考环境网关IP
	private String envDsgcIp = "";
	//参考环境网关端口
	private String envDsgcPort = "";
	//参考环境ESB IP
	private String envEsbIp = "";
	//参考环境ESB端口
	private String envEsbPort = "";
	//当前登录用户
	private String loginUser = "";
	//参考环境资源发送请求来源（发送到那个URL）
	private String reqLocation = "";
	//参考环境管理者账户
	private String dsgcAdmin = "";
	//使用管理者登录参考环境
	private boolean loginAsAdmin = false; 
	
	/**
	 * 构造函数
	 * @param envCode 参考环境编码
	 * @param loginUser 当前登录用户
	 */
	public EnvInfoHelper(String envCode, String loginUser) {
		super();
		this.spyEnvCode = envCode;
		this.loginUser = loginUser;
		// spyEnvCode and loginUser must be set before this call because initEnvInfo reads both.
		initEnvInfo();
	}
	
	/**
	 * 构造函数
	 * @param loginUser 当前登录用户
	 */
	public EnvInfoHelper(String loginUser) {
		super();
		// curEnvCode comes from SystemEnvConstants.ENV_CODE through its field initializer, so this
		// targets the running environment.
		this.spyEnvCode = curEnvCode;
		this.loginUser = loginUser;
		initEnvInfo();
	}
	
	/**
	 * 默认构造函数，暂不初始化环境信息
	 */
	public EnvInfoHelper() {
		
	}
	
	/**
	 * 判断是否是当前环境信息
	 * @param envCode 
	 * @return 当前环境：true，非当前环境：false
	 */
	public static boolean isCurrentEnv(String envCode) {
		// A null code is never current; otherwise the match is exact and case-sensitive.
		if (envCode != null && envCode.equals(SystemEnvConstants.ENV_CODE)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 创建当前环境信息帮助类
	 * @param loginUser 当前登录用户
	 * @return 当前环境信息帮助类
	 */
	public static EnvInfoHelper currentEnvInfo(String loginUser) {
		return new EnvInfoHelper(loginUser);
	}
	
	/**
	 * 使用管理员用户创建当前环境信息帮助类
	 * @return
	 */
	public static EnvInfoHelper currentEnvInfoWithAdminUser() {
		EnvInfoHelper envHelper = new EnvInfoHelper();
		// Both fields are set before initEnvInfo reads them; with loginAsAdmin true, credentials
		// come from ADMIN_USER and ADMIN_PD rather than the user key table.
		envHelper.spyEnvCode = envHelper.curEnvCode;
		envHelper.loginAsAdmin = true;
		envHelper.initEnvInfo();
		return envHelper;
	}
	
	/**
	 * 创建指定环境信息帮助类
	 * @param envCode 指定环境编号
	 * @param loginUser 当前登录用户
	 * @return 指定环境信息帮助类
	 */
	public static EnvInfoHelper specifyEnvInfo(String envCode, String loginUser) {
		return new EnvInfoHelper(envCode,loginUser);
	}
	
	/**
	 * 以管理员方式创建指定环境信息帮助类
	 * @param envCode 指定环境编号
	 * @return 指定环境信息帮助类
	 */
	public static EnvInfoHelper specifyEnvInfoWithAdminUser(String envCode) {
		EnvInfoHelper envHelper = new EnvInfoHelper();
		// loginUser stays empty here, which is fine because the admin path never queries by it.
		envHelper.spyEnvCode = envCode;
		envHelper.loginAsAdmin = true;
		envHelper.initEnvInfo();
		return envHelper;
	}
	
	/**
	 * 根据参考环境编号初始化参考环境信息
	 * 1、查询参考环境信息的SQL
	 * 2、查询参考环境登录用户密钥信息的SQL
	 */
	private void initEnvInfo() {
		//创建数据库连接、PreparedStatement、ResultSet
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRes = null;
		PreparedStatement userPs = null;
		ResultSet userRes = null;
		try {
			//创建连接
			conn = DSUtils.getDSGCDBConnect();
			//获取参考环境信息
			queryPs = conn.prepareStatement(queryEnvSql);
			queryPs.setString(1, spyEnvCode);
			queryRes = queryPs.executeQuery();
			// With no row for spyEnvCode every field keeps its empty default; a NULL column stores
			// null in place of the empty string.
			if (queryRes.next()) {
				//填充环境IP和端口号信息
				envAdminIp = queryRes.getString("ADMIN_IP");
				envAdminPort = queryRes.getString("ADMIN_PORT");
				envDsgcIp = queryRes.getString("DSGC_IP");
				envDsgcPort =  queryRes.getString("DSGC_PORT");
				envEsbIp = queryRes.getString("ESB_IP");
				envEsbPort = queryRes.getString("ESB_PORT");
				// Although envEsbSSLPort is declared near the getters, field initializers run
				// before any constructor body, so its default is already set.
				envEsbSSLPort = queryRes.getString("ESB_SSL_PORT");
				setReqLocation(queryRes.getString("REQ_LOCATION"));
				setDsgcAdmin(queryRes.getString("DSGC_ADMIN"));
				
				//管理员登录，从环境信息从获取登录用户密钥
				if (loginAsAdmin) {
					envUser = queryRes.getString("ADMIN_USER");
					envPD = queryRes.getString("ADMIN_PD");
				} 
				//非管理员登录，从密钥表中获取登录用户密钥
				else {
					// Runs on the same connection while the environment result set is open; with
					// no key row for this user and environment, envUser and envPD stay empty.
					userPs = conn.prepareStatement(queryUserSql);
					userPs.setString(1, loginUser);
					userPs.setString(2, spyEnvCode);
					userRes = userPs.executeQuery();
					if (userRes.next()) {
						setEnvUser(userRes.getString("ks_name"));
						setEnvPD(userRes.getString("ks_passwd"));
					}
				}
			}
		} catch (Exception e) {
			// Errors are swallowed, so callers may get partly filled fields and should check for
			// empty values rather than expect an exception.
			e.printStackTrace();
		} finally {
			//关闭结果集、PreparedStatement、连接
			DSUtils.close(userRes);
			DSUtils.close(userPs);
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
	}
	
	/**
	 * 获取参考环境时 URL
	 * @return 参考环境ADMIN的T3地址
	 */
	public String getT3AdminUrl() {
		return "t3://" + envAdminIp + ":" + envAdminPort;
	}

	public String getCurEnvCode() {
		return curEnvCode;
	}

	public void setCurEnvCode(String curEnvCode) {
		// isCurrentEnv still compares against SystemEnvConstants.ENV_CODE, not this value.
		this.curEnvCode = curEnvCode;
	}

	public String getSpyEnvCode() {
		return spyEnvCode;
	}

	public void setSpyEnvCode(String spyEnvCode) {
		// Changing the code does not reload other fields, since initEnvInfo runs only from the
		// constructors and factories.
		this.spyEnvCode = spyEnvCode;
	}
	public String getEnvAdminIp() {
		return envAdminIp;
	}

	public void setEnvAdminIp(String envAdminIp) {
		this.envAdminIp = envAdminIp;
	}

	public String getEnvAdminPort() {
		return envAdminPort;
	}

	public void setEnvAdminPort(String envAdminPort) {
		this.envAdminPort = envAdminPort;
	}

	public String getEnvDsgcIp() {
		return envDsgcIp;
	}

	public void setEnvDsgcIp(String envDsgcIp) {
		this.envDsgcIp = envDsgcIp;
	}

	public String getEnvDsgcPort() {
		return envDsgcPort;
	}

	public void setEnvDsgcPort(String envDsgcPort) {
		this.envDsgcPort = envDsgcPort;
	}

	public String getEnvEsbIp() {
		return envEsbIp;
	}

	public void setEnvEsbIp(String envEsbIp) {
		this.envEsbIp = envEsbIp;
	}

	public String getEnvEsbPort() {
		return envEsbPort;
	}

	public void setEnvEsbPort(String envEsbPort) {
		this.envEsbPort = envEsbPort;
	}

	public String getEnvEsbSSLPort() {
		return envEsbSSLPort;
	}

	public void setEnvEsbSSLPort(String envEsbSSLPort) {
		this.envEsbSSLPort = envEsbSSLPort;
	}

	public String getEnvUser() {
		return envUser;
	}

	public void setEnvUser(String envUser) {
		this.envUser = envUser;
	}

	public String getEnvPD() {
		return envPD;
	}

	public void setEnvPD(String envPD) {
		this.envPD = envPD;
	}
	public String getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	private String envEsbSSLPort = "";

	public String getReqLocation() {
		return reqLocation;
	}
	public void setReqLocation(String reqLocation) {
		this.reqLocation = reqLocation;
	}
	
	public String getDsgcAdmin() {
		return dsgcAdmin;
	}

	public void setDsgcAdmin(String dsgcAdmin) {
		this.dsgcAdmin = dsgcAdmin;
	}

}
