/*
 * Triggers cache refreshes through the management HTTP API. RefreshAllServerCache reads from the
 * database the ip:port of each server with cache_dpl 'Y' in the current environment and sends each
 * one a GET with apiCode RCS. RefreshSpyEnvCache does the same when the target is the current
 * environment; otherwise it looks up that environment's DSGC address and asks it, with apiCode
 * RCS_ALL_SERVER, to refresh all its servers. Results come back in an RtnMsgBean, and JDBC
 * resources are closed in finally blocks.
 */
package com.minedex.dsgc.common.utils;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.http.ApiCallUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CacheStoreUtils {
	
	private static final String MNG_API_BASE_URI = "/dsgcCore/DSGC/MngAPI";
	public static final String REFRESH_CACHEE_STORE = "RCS";
	public static final String REFRESH_CACHEE_STORE_ALL_SERVER = "RCS_ALL_SERVER";
	/**
	 * Joins ip and port with ':' using SQL || concatenation; the group by removes duplicate pairs,
	 * so each server is called once.
	 */
	private static final String QUERY_CACHE_IPORT_LIST = "select machine_ip || ':' || server_port iport\n" + 
			"  from (select m.machine_ip, s.server_port\n" + 
			"          from DSGC_ENV_SERVER_CFG s, DSGC_ENV_MACHINE_CFG m\n" + 
			"         where s.machine_name = m.machine_name\n" + 
			"           and s.env_code = m.env_code\n" + 
			"           and s.cache_dpl = 'Y'\n" + 
			"           and s.env_code = ? )\n" + 
			" group by machine_ip, server_port";
	
	private static final String  QUERY_ENV_DSGC_API_ADDRESS = "select DSGC_IP,DSGC_PORT from DSGC_ENV_INFO_CFG where ENV_CODE = ?";  

	
	
	/**
	 * Values are concatenated as given: apiCode RCS, spyCache ALL and loginUser u give
	 * /dsgcCore/DSGC/MngAPI?apiCode=RCS&param1=ALL&param2=u.
	 */
	public static String getApiUrlPath(String apiCode,String spyCache,String loginUser) {
		return MNG_API_BASE_URI + "?apiCode=" + apiCode +  "&param1="+spyCache+"&param2="+loginUser;
	} 
	
	
	public static RtnMsgBean RefreshAllServerCache(String spyCache,String loginUser){
		RtnMsgBean rmb = new RtnMsgBean();
		PreparedStatement getServListPs = null;
		ResultSet getServListRes = null;
		Connection conn = null;
		//RETURN DEFAULT OK,WHEN CACHE_DPL==N
		try{
			conn = DSUtils.getDSGCDBConnect();
			
			
			getServListPs = conn.prepareStatement(QUERY_CACHE_IPORT_LIST);
			getServListPs.setString(1, SystemEnvConstants.ENV_CODE);
			getServListRes = getServListPs.executeQuery();
			
			// A failure on one server is printed and skipped, so the remaining servers are still
			// called and the overall result stays success; zero rows also give success.
			while(getServListRes.next()){
				HttpSendBean sdb = new HttpSendBean();
				sdb.setHttpUrl("http://"+getServListRes.getString("iport")+getApiUrlPath(REFRESH_CACHEE_STORE,spyCache,loginUser));
				sdb.setHttpOperation("GET");
				sdb.setContentType("application/json; charset=UTF-8");
				try {
					ApiCallUtil.execute(sdb);
				}catch(Exception e) {
					System.out.println("刷新缓存失败："+sdb.getHttpUrl());
					e.printStackTrace();
				}
			}
			rmb.setRtnCodeSuccess();
			rmb.setRtnMsg("refresh all server cache success!");
		}catch(Exception e){
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}finally{
			DSUtils.close(getServListRes);
			DSUtils.close(getServListPs);
			DSUtils.close(conn);
		}
		return rmb;
	}
	
	public static RtnMsgBean RefreshSpyEnvCache(String envCode,String spyCache,String loginUser)
	{
		RtnMsgBean rmb = new RtnMsgBean();
		String  curEnvCode = SystemEnvConstants.ENV_CODE;
		ResultSet queryEnvMngApiRes =null;
		PreparedStatement queryEnvMngApiPs =null;
		Connection conn = null;
		
		try {
	
			// A non-empty match with the current environment refreshes its servers directly rather
			// than calling itself over HTTP.
			if (curEnvCode != null && curEnvCode.length() > 0 && curEnvCode.equals(envCode))
			{	// refresh all server cache 
				rmb = RefreshAllServerCache(spyCache,loginUser);
			}else 
			{
				
				if (envCode != null && envCode.length() > 0 )
				{
					
					conn = DSUtils.getDSGCDBConnect();
					queryEnvMngApiPs = 
							conn.prepareStatement(QUERY_ENV_DSGC_API_ADDRESS); 
					queryEnvMngApiPs.setString(1, envCode);
					queryEnvMngApiRes  = queryEnvMngApiPs.executeQuery();
					String envDsgcBgBaseUri = null;
					// Only the first row is used; with no row the base URI stays null, which is
					// reported as a failure below.
					if(queryEnvMngApiRes.next()) {
						envDsgcBgBaseUri = "http://"+queryEnvMngApiRes.getString("DSGC_IP")+":"+queryEnvMngApiRes.getString("DSGC_PORT");
					}
					
					if(envDsgcBgBaseUri!=null) {
						String  refreshEvnUrl = "";
						// The base ends with "/" only if the stored port does; cutting at the last
						// slash keeps the path from starting with a double slash.
						if (envDsgcBgBaseUri.endsWith("/"))
							
						{
							refreshEvnUrl =
									 envDsgcBgBaseUri.substring(0, envDsgcBgBaseUri.lastIndexOf("/")) + 
									 getApiUrlPath(REFRESH_CACHEE_STORE_ALL_SERVER,spyCache,loginUser); 
						}else 
						{
							 refreshEvnUrl =
									 envDsgcBgBaseUri + 
									 getApiUrlPath(REFRESH_CACHEE_STORE_ALL_SERVER,spyCache,loginUser); 
						
						}
						HttpSendBean sdb = new HttpSendBean();
						sdb.setHttpOperation("GET");
						sdb.setContentType("application/json; charset=UTF-8");
						sdb.setHttpUrl(refreshEvnUrl);
						System.out.println(refreshEvnUrl);
						String resJson = ApiCallUtil.execute(sdb);
						// The remote reply's rtnCode and rtnMsg are copied by substring
						// extraction; a null reply is treated as success.
						if(resJson!=null){
						
							rmb.setRtnCode(CommonUtils.getNodeValueBySubString(resJson, "JSON", "rtnCode"));
							rmb.setRtnMsg(CommonUtils.getNodeValueBySubString(resJson, "JSON", "rtnMsg"));
										
						}else{
							rmb.setRtnCodeSuccess();
						}
					}else {
						rmb.setRtnCodeFailed();
						rmb.setRtnMsg("获取静态属性值DSGC_UAT_BG_API_URL为空!");
					}
					
					
				}else
				{
					rmb.setRtnCodeFailed();
					rmb.setRtnMsg("envCode不能为空!");
				}		
			}
	
			
		} catch (Exception e) {
			// The message carries the full exception trace detail.
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}finally{
			DSUtils.close(queryEnvMngApiRes);
			DSUtils.close(queryEnvMngApiPs);
			DSUtils.close(conn);
		}
		return rmb;
		
	}
	
	public static void main(String[] args ) {
		RtnMsgBean rmb = CacheStoreUtils.RefreshSpyEnvCache("DEV", "ALL","weblogic");
		System.out.println(rmb);
	}
	

}
