/*
 * Throttles notifications per recipient with three in-memory maps keyed by recipient code: last
 * send time, sends still allowed within the gap window, and a block start time where 0 means not
 * blocked. getTheNtyIsNeedToSend updates these maps under one lock and returns LIMIT_N to send or
 * LIMIT_Y to suppress. When a recipient uses up its allowance, blocking starts and one summary
 * notification may be sent. Blocking lifts once the last send is older than the gap window or the
 * block is older than its maximum age.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.SendNtyJobEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class SendNtyLimitUtils {

	/**
	 * Return codes of getTheNtyIsNeedToSend: 1 suppresses the notification, 0 sends it.
	 */
	public static int LIMIT_Y = 1;
	public static int LIMIT_N = 0;
	public static int LIMIT_C = 2;
	
	public static long ntyDiffMinTime= 600000;//刷邮件设置两个邮件之间相隔的时间，单位ms
	private static long limitLiveMaxTime = 3600000;//刷邮件设置可以刷新的最大时间，单位ms ，默认为1小时
	
	/**
	 * Guards all three maps, which are plain HashMaps shared across calls.
	 */
	private static Object lock =  new Object();
	
	private static Map<String,Long> ignoreTimeRangeMP = new HashMap<String,Long>();//标识从那个时间点开始的通知都需要忽略不发的,0表示不忽略
	private static Map<String,Long> sendPreLimitMP = new HashMap<String,Long>();//用户在时间范围内剩余可发送的通知数量
	private static Map<String,Long> lastNtyTimeMP = new HashMap<String,Long>();//用户上一次发送邮件的时间，默认为长期不发送邮件

	public  static int getTheNtyIsNeedToSend(SendNtyJobEntity nty,Connection dsgcConn) {
		synchronized(lock) {
		
		int res = LIMIT_N;
		
		
		// Forced notifications return before any map is read or written.
		if("Y".equals(nty.getNtyForse())) {
			return LIMIT_N;
		}
		
		long ignoreTime = getNtyIgnoreTimeRange(nty.getNtyTo());
		long diffLastSend = System.currentTimeMillis()-getLastSendTime(nty.getNtyTo());
		
		if(ignoreTime!=0) {
			// A notification whose time plus retry delay is at or before the block start stays
			// suppressed. Example: created at 1000 ms with 2 retries of 500 ms gives 2000, so it
			// is suppressed if blocking began at 2000 or later.
			if((nty.getNtyTime().getTime()+nty.getRetryCount()*nty.getRetryInterval()) <= ignoreTime ) {
				res = LIMIT_Y ;
			}else {
				// Age of the block; once it passes limitLiveMaxTime, or the last send is older
				// than ntyDiffMinTime, this notification is sent and the block is reset.
				long diffLimitLive = System.currentTimeMillis()-ignoreTime;
				// 如果相邻的两个通知时间差在限制范围内，且限制的存活时间在限制范围内，则不发送
				if(diffLastSend <=ntyDiffMinTime&&diffLimitLive<=limitLiveMaxTime ) {
					res = LIMIT_Y ;
				}else {//超过了限制范围，则需要发送，并且清空标识
					res = LIMIT_N ;
					lastNtyTimeMP.put(nty.getNtyTo(), System.currentTimeMillis());
					ignoreTimeRangeMP.put(nty.getNtyTo(), 0l);
					sendPreLimitMP.put(nty.getNtyTo(), getUserNtyLimit(nty.getNtyTo()));
				}
			}
		}else {//用户还不在限制范围内，判断是否在限制时间范围内且在最大通知限制范围以内
			if(diffLastSend<=ntyDiffMinTime) {
				// Each send inside the window uses one from the allowance. Example: with limit 3,
				// a send outside the window refills it to 3. Three more within 600000 ms of each
				// previous send leave 2, 1, 0, and the next gives -1 and starts blocking.
				long sendTotalLeft = getSendPreLimit(nty.getNtyTo())-1;
				
				if(sendTotalLeft<0) {
					res = LIMIT_Y ;
					// The block starts at the notification's sysdate, the value later compared
					// with notification time plus retry delay.
					ignoreTimeRangeMP.put(nty.getNtyTo(), nty.getSysdate()); 
					
					// 发送本次最后的一封合并通知，告知用户近期未读通知情况
					sendCombineNtyByLimit(nty.getNtyTo(),nty.getSysdate(),dsgcConn);
				}else {//在限制数量内，发送，且更新计时
					res=LIMIT_N;
					lastNtyTimeMP.put(nty.getNtyTo(), System.currentTimeMillis());
					sendPreLimitMP.put(nty.getNtyTo(), sendTotalLeft);
				}
			}else{//未在限制时间范围内，则发送，刷新通知计时
				res = LIMIT_N ;
				lastNtyTimeMP.put(nty.getNtyTo(), System.currentTimeMillis());
				sendPreLimitMP.put(nty.getNtyTo(), getUserNtyLimit(nty.getNtyTo()));
			}
		}
		return res;
		}
	}
	
	/**
	 * Missing entries are stored and returned as 0, so in this map absent and not blocked read the
	 * same.
	 */
	private static long getNtyIgnoreTimeRange(String userCode) {
		Long Obj = ignoreTimeRangeMP.get(userCode);
		if(Obj==null) {
			ignoreTimeRangeMP.put(userCode, 0l);
			return 0;
		}
		return Obj;
	}
	
	private static long getSendPreLimit(String userCode) {
		Long ntyedTotalObj = sendPreLimitMP.get(userCode);
		if(ntyedTotalObj==null) {
			sendPreLimitMP.put(userCode, 0l);
			return 0;
		}
		return ntyedTotalObj;
	}
	
	/**
	 * A missing last time becomes 0, so a recipient's first notification always falls outside the
	 * gap window and refills the allowance.
	 */
	private static long getLastSendTime(String userCode) {
		Long Obj = lastNtyTimeMP.get(userCode);
		if(Obj==null) {
			lastNtyTimeMP.put(userCode, 0l);
			return 0;
		}
		return Obj;
	}
	
	/**
	 * A missing, unparsable or failing config value gives limit 0, so the second send inside the
	 * window already starts blocking.
	 */
	private static long getUserNtyLimit(String userCode) {
		long res = 0l;
		try {
			String ntyLimit = ConfigCacheStore.getInstance().getConfigValue("NTY_USER_CFG", "USER_CODE", userCode, "NTY_LIMIT");
			res = Long.parseLong(ntyLimit);
		}catch(Exception e) {
			res = 0l;
		}
		return res;
	}
	
	
	/**
	 * Sends one summary only when the total pending count at sysdate exceeds 5; errors are printed
	 * and swallowed so the throttling decision still returns.
	 */
	private static void sendCombineNtyByLimit(String ntyTo,long sysdateInMils,Connection dsgcConn) {
		PreparedStatement queryPs=null;
		ResultSet rs=null;
		try {
			queryPs= SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn, SendNtyJobDBUtils.SQL_GET_COMBINE_NTY);
			queryPs.setString(1, ntyTo);
			Timestamp ts = new Timestamp(sysdateInMils);
			queryPs.setTimestamp(2, ts);
			queryPs.setTimestamp(3, ts);
			rs  = queryPs.executeQuery();
			long total = 0;
			String msg = null;
			while(rs.next()) {
				Long cnt = rs.getLong("NTY_COUNT");
				// Sources with a zero count are left out of both the message and the total.
				if(cnt>0) {
					if(msg==null) {
						msg=rs.getString("NTY_SOUR")+"共"+cnt+"个";
					}else {
						msg=msg+","+rs.getString("NTY_SOUR")+"共"+cnt+"个";
					}
					total=total+cnt;
				}
			}
			if(total>5) {
				msg ="您有超过"+total+"通知待处理，其中"+msg+"，请及时登录服务治理平台进行查看！";
				CallSendNtyAPIUtil.callNtyAPI(ntyTo, "ESB服务治理平台通知提醒", msg, msg, "{\"details\":[]}", "MN", 0);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DSUtils.close(rs);
			DSUtils.close(queryPs);
		}
	}
	
}
