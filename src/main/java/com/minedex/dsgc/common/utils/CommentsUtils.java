/*
 * Loads message templates from the lookup tables as a map of lookup code to meaning, and fills
 * {name} placeholders in a chosen template. getCommentsInstance builds a new instance and queries
 * the COMMENT_TEMPLATES lookup type; getComment then picks a template by key and substitutes
 * parameter values. The CKEY constants are lookup codes expected among those rows.
 */
package com.minedex.dsgc.common.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

public class CommentsUtils {
	
	/**
	 * Keys into commentsMap; a key with no matching LOOKUP_CODE row makes getComment return null.
	 */
	public static final String CKEY_MN_TITLE_ERROR = "CKEY_MN_0001";
	public static final String CKEY_MN_TITLE_BIZFAIL = "CKEY_MN_0002";
	
	public static final String CKEY_MN_NTY_TITLE = "CKEY_MN_0003";
	public static final String CKEY_MN_NTY_TXT = "CKEY_MN_0004";
	public static final String CKEY_MN_NTY_SHORT = "CKEY_MN_0005";
	
	public static final String CKEY_MN_SLA_TITLE = "CKEY_MN_0006";
	public static final String CKEY_MN_SLA_CNTTITLE = "CKEY_MN_0007";
	public static final String CKEY_MN_SLA_CNTRULE = "CKEY_MN_0008";
	public static final String CKEY_MN_SLA_CNTTime = "CKEY_MN_0009";
	public static final String CKEY_MN_SLA_NTY_TITLE = "CKEY_MN_0010";
	public static final String CKEY_MN_SLA_NTY_SHORT = "CKEY_MN_0011";
	
	public static final String CKEY_MN_ALA_TITLE = "CKEY_MN_0012";
	public static final String CKEY_MN_ALA_CNTTITLE = "CKEY_MN_0013";
	public static final String CKEY_MN_ALA_CNTRULE = "CKEY_MN_0014";
	public static final String CKEY_MN_ALA_CNTTime = "CKEY_MN_0015";
	
	public static final String CKEY_MN_ALA_NTY_TITLE = "CKEY_MN_0016";
	public static final String CKEY_MN_ALA_NTY_SHORT = "CKEY_MN_0017";
	public static final String commentsSql = 
    		"select  t.LOOKUP_CODE,t.MEANING from FND_LOOKUP_TYPES ty, FND_LOOKUP_VALUES t where ty.LOOKUP_ID = t.LOOKUP_ID and ty.LOOKUP_TYPE =?";
	
	/**
	 * Replaced wholesale by loadCommentsMap; left empty when the query fails.
	 */
	public Map<String, String> commentsMap = new HashMap<String, String>();
	
	
	
	/**
	 * Each call runs the query again, because nothing is cached between instances.
	 */
	public static CommentsUtils getCommentsInstance(){
		CommentsUtils csu = new CommentsUtils();
		csu.loadCommentsMap("COMMENT_TEMPLATES");
		return csu;
	}
	
	private void loadCommentsMap(String code){
		commentsMap = getLookupValues(null, code);
	}
	
	
	/**
	 * A caller's connection is used and left open; otherwise one is opened here and closed in
	 * finally. On SQLException the trace is printed and the rows read so far are returned, and a
	 * repeated LOOKUP_CODE keeps the later row's meaning.
	 */
	public static Map<String,String> getLookupValues(Connection loggingConn,String lookupCode) {
		Connection conn = loggingConn;
		
		PreparedStatement pre = null;
		ResultSet result = null;
		Map<String,String> lookupMap = new HashMap<String,String>();
		boolean createNewConnection = false;
		try {
			if(conn == null){
				conn = DSUtils.getDSGCDBConnect();
				createNewConnection = true;
			}
			pre = conn.prepareStatement(commentsSql);
			pre.setString(1, lookupCode);
			result = pre.executeQuery();
			while(result.next()) {
				lookupMap.put(result.getString("LOOKUP_CODE"),result.getString("MEANING"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			DSUtils.close(result);
			DSUtils.close(pre);
			if(createNewConnection)
				DSUtils.close(conn);
		}
		
		return lookupMap;
	}
	public static void main(String[] arg){
		CommentsUtils csu = getCommentsInstance();
		Map m = new HashMap();
		m.put(null, "4444");
		m.put(null, "ffff");
		
		m.put("servNo", "tttt");
		m.put("excptCount", "xxx");
		m.put("ntyDate", null);
		m.put("servName", "cccc");
		
		
		
		System.out.println(csu.commentsMap);
		String r = csu.getComment(CKEY_MN_NTY_TXT,m);
		System.out.println(r);
	}
	
	/**
	 * An unknown key returns null, and null params returns the template unchanged. Entries with a
	 * null key or value are skipped, so their placeholders stay in the text. Example: template
	 * "Service {servName} failed" with servName=cccc gives "Service cccc failed".
	 */
	public String getComment(String ckey,Map<String,String> params){
		String value = this.commentsMap.get(ckey);
		if(value==null){
			return value;
		}
		if(params==null){
			return value;
		}
		Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,String> entry = it.next();
			String paramKey = entry.getKey();
			String  paramValue = entry.getValue();
			if(paramKey==null||paramValue==null){
				continue;
			}
			// replace every "{paramKey}" placeholder with the parameter value
			String temp = "\\{"+paramKey+"\\}";
			value = value.replaceAll(temp, Matcher.quoteReplacement(paramValue));
		}
		return value;
	}

}
