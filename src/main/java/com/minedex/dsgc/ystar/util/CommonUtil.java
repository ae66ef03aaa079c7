/*
 * Static helpers with no shared state. getReqFrom maps a caller IP to a system code by testing
 * cached IP rules through checkIpIsValid, checkInterVal and checkStringIsNumber in that chain. The
 * two lookup methods each open, use and close their own database connection. The remaining helpers
 * split and trim strings and read single values from the config cache.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * Rules are tried in the order the cache returns them, and the first match wins. "DFT" is kept
     * for an empty IP, for no match, or when any exception aborts the loop.
     */
    public static String getReqFrom(String reqIp){
        String reqFrom = "DFT";
        if(reqIp!=null&&reqIp.length()>0){
            try{
                List<Map<String,String>> sysItemList = ConfigCacheStore.getInstance().getConfigRowListValue( Const.CFG_SYSTEM_ITEMS_CODE,Const.CFG_SYSITEM_TYPE_KEY , Const.CFG_SYSITEM_TYPE_VAL);
                if(sysItemList!=null&&sysItemList.size()>0){
                    for(Map<String,String> sysItemMap : sysItemList){
                        String ipRuleStr = sysItemMap.get(Const.CFG_SYSITEM_VAL_KEY);
                        if (checkIpIsValid(reqIp, ipRuleStr)){
                            reqFrom = sysItemMap.get( Const.CFG_SYS_CODE_KEY );
                            DSGCLogger.info( "DSGC_LOGGING",null,"reqIp："+reqIp+" system："+reqFrom );
                            break;
                        }
                    }
                }
            }catch (Exception e){
                DSGCLogger.error("DSGC_LOGGING",null,"IP规则配置获取失败！");
            }
        }
        return reqFrom;
    }

    /**
     * Runs prepared statement 40 with code as its only parameter. Each row becomes a map keyed
     * valCode, valValue, valDesc and valTag from columns 1 to 4. The result is never null; after
     * an error it holds only the rows read before the failure.
     */
    public static List<Map<String,String>> getFndLookupList(String code){
        List<Map<String,String>> list = new ArrayList<>();
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            if (conn == null || conn.isClosed() ) {
                conn = DSUtils.getDSGCDBConnect();
            }
            ps = DBUtil.getSQLPreparedStatement( conn, 40);
            ps.setString( 1 ,code);
            rs = ps.executeQuery();
            while (rs.next()) {
                Map<String,String> map = new HashMap<>(  );
                map.put( "valCode",rs.getString( 1));
                map.put( "valValue",rs.getString( 2));
                map.put( "valDesc",rs.getString( 3));
                map.put( "valTag",rs.getString( 4));
                list.add( map );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DSUtils.close( rs );
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return  list;
    }

    /**
     * Returns null when statement 41 yields no rows or fails. With several rows, each pass
     * replaces the map, so only the last row is returned.
     */
    public static Map<String,String> getFndProperty(String code){
        Map<String,String> fndPropertyMap = null;
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            if (conn == null || conn.isClosed() ) {
                conn = DSUtils.getDSGCDBConnect();
            }
            ps = DBUtil.getSQLPreparedStatement( conn, 41);
            ps.setString( 1 ,code);
            rs = ps.executeQuery();
            while (rs.next()) {
                fndPropertyMap= new HashMap<>(  );
                fndPropertyMap.put( "valCode",rs.getString( 1));
                fndPropertyMap.put( "valValue",rs.getString( 2));
                fndPropertyMap.put( "valDesc",rs.getString( 3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DSUtils.close( rs );
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return fndPropertyMap;
    }

    public static boolean checkIpIsValid(String sourceIpStr,String ruleIpStr){
        if(sourceIpStr!=null&&ruleIpStr!=null){
            if(sourceIpStr.equals( ruleIpStr )){
                return true;
            }else{
                String[] sourceIpArr = getArrByKey( sourceIpStr,"\\." );
                String[] ruleIpArr = getArrByKey( ruleIpStr,"\\." );
                if(sourceIpArr!=null&&sourceIpArr.length==4&&ruleIpArr!=null&&ruleIpArr.length==4){
                    int index = 0;
                    for (int i =0;i<4;i++){
                        String srcIp = sourceIpArr[i];
                        String ruleIp = ruleIpArr[i];
                        if(srcIp.equals( ruleIp )){
                            index++;
                        }else if(ruleIp.contains( "*" )){
                            index++;
                        }else if(ruleIp.contains( "|" )){
                            String[] mutRuleIp = ruleIp.split( "\\|" );
                            for(String ip : mutRuleIp){
                                if(ip.contains( "-" )){
                                    if (checkInterVal( ip,srcIp,"-" )){
                                        index++;break;
                                    }
                                }else{
                                    if(ip .equals(srcIp)){
                                        index++;break;
                                    }
                                }
                            }
                        }else if(ruleIp.contains("-")){
                            if (checkInterVal( ruleIp,srcIp,"-" )){
                                index++;
                            }
                        }
                    }
                    // All four parts must match; one non-matching part leaves index below 4.
                    if(index == 4 ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The interval needs exactly two non-blank ends. "-5" splits into "" and "5" and fails the
     * blank check, and "5-" splits into one element and fails the length check.
     */
    private static boolean checkInterVal(String ipInterval,String ip,String key){
        String[] interval = ipInterval.split( key );
        if(interval.length ==2){
            String interValBegin = interval[0];
            String interValEnd = interval[1];
            if(isBlank( interValBegin )||isBlank( interValEnd )){return false;}
            if(checkStringIsNumber(ip,interValBegin,interValEnd)){
                return true;
            }
        }
        return false;
    }

    /**
     * The bounds are parsed before anything else, so a non-integer bound throws
     * NumberFormatException to the caller. Reversed bounds such as 30-10 always return false.
     */
    public static boolean checkStringIsNumber(String str,String beginString,String endString){
        Integer beginNum = Integer.parseInt( beginString );
        Integer endNum = Integer.parseInt( endString );
        Pattern pattern = Pattern.compile( "[0-9]*" );
        Matcher isNum = pattern.matcher( str );
        if (isNum.matches()&&beginNum<=endNum) {
            int num = Integer.parseInt( str );
            if(num>= beginNum&& num <= endNum){
                return true;
            }
        }
        return false;
    }


    /**
     * split treats key as a regular expression, which is why callers pass "\\." for a literal dot.
     * Returns null for a null or empty string or key.
     */
    public static String[] getArrByKey(String string,String key){
        String[] strings = null;
        if(string!=null&&string.length()>0&&key!=null&&key.length() > 0){
            strings = string.split( key );
        }
        return strings;
    }

    /**
     * With both keys, returns the text between the end of key1 and the start of key2: "a[b]c" with
     * "[" and "]" gives index1 2 and index2 3, so the result is "b". A blank input string returns
     * null.
     */
    public static String getStringValueByKey(String string,String key1,String key2){
        String res = null;
        if(isNotBlank( string )){
            int index1 = 0;
            int index2 = 0;
            if(isNotBlank( key1 )&&isNotBlank( key2 )){
                // A missing key1 stays -1, so the clamp below moves the start to the beginning of
                // the string.
                index1 = string.indexOf( key1 );
                if(index1>=0)index1 += key1.length();
                index2 = string.indexOf( key2 );
                if(index1<0)index1 = 0;
                if(index2<0)index2 = 0;
                // The swap keeps substring from throwing when key2 occurs before key1 ends. For
                // "x]y[z" with "[" and "]", index1 is 4 and index2 is 1, so the result is "]y[".
                if(index1>index2){
                    int indexTmp = index2;
                    index2 = index1;
                    index1 = indexTmp;
                }
                res = string.substring(index1,index2);
            }else if(isNotBlank( key1 )||isNotBlank( key2 )){
                int index = isNotBlank( key1 )?string.indexOf( key1 ):string.indexOf( key2 );
                // An absent key gives -1 from indexOf, which is clamped to 0 so an empty string is
                // returned.
                if(index<0)index = 0;
                return string.substring(0,index);
            }else{
                return string;
            }
        }
        return res;
    }

    public static boolean isNotBlank(String string){
        // trim drops leading and trailing characters up to the space character, so a string
        // holding only such characters counts as blank.
        if(string !=null&&!"".equals( string.trim() )){
            return true;
        }
        return false;
    }

    public static boolean isBlank(String string){
        return !isNotBlank(string);
    }

    /**
     * Only the first config row for servNo is read. A normal-return value of "1" gives "1", and
     * any other value, including an absent one, gives "0". No matching row, or an exception, also
     * falls back to "1".
     */
    public static String getServRtnForMat(String servNo){
        try{
            List<Map<String, String>> servRtnFormatList = ConfigCacheStore.getInstance()
                    .getConfigRowListValue(Const.CFG_SERV_STATUS_CODE,Const.CFG_SERV_NO_KEY, servNo);
            if(servRtnFormatList!=null&&servRtnFormatList.size()>0){
                String servRtnForMatString = servRtnFormatList.get(0).get(Const.CFG_NORMAL_RETURN_KEY);
                if("1".equals(servRtnForMatString)){
                    return "1";
                }else{
                    return "0";
                }
            }
        }catch(Exception e){
            DSGCLogger.error("DSGC_LOGGING",null,"服务返回格式配置信息获取失败！");
        }
        return "1";
    }

    /**
     * Returns the searchValue column of the first matching row only. It returns null when nothing
     * matches or when the lookup throws.
     */
    public static String getConfigValue(String configCode,String searchKey,String searchKeyValue,String searchValue){
        try{
            List<Map<String, String>> configRowListValue = ConfigCacheStore.getInstance()
                    .getConfigRowListValue(configCode,searchKey, searchKeyValue);
            if(configRowListValue!=null&&configRowListValue.size()>0){
                return configRowListValue.get(0).get(searchValue);
            }
        }catch (Exception e){
            DSGCLogger.error("DSGC_LOGGING",null,"服务返回格式配置信息获取失败！");
        }
        return null;
    }



    /**
     * "#.####" keeps at most four fraction digits, so 10.0101101 prints as 10.0101.
     */
    public static void main(String[] args){
        double value = 10.0101101;
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        System.out.println(decimalFormat.format(value));
    }
}
