/*
 * Keeps the key/value pairs of the FND_PROPERTIES table in a static map and answers lookups from
 * it. The static block loads the map when the class is first used. getPropertyValue loads it once
 * more on its first call, because FP_INITTED starts false. A reload reads every row into a new map
 * and only then swaps the reference, so a failed reload leaves the previous map in place.
 */
package com.minedex.dsgc.common.cache.helper;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class FndPropertiesHelper {

    public static Map<String, String> fndPropertiesMap = new HashMap<String, String>();

    public static boolean FP_INITTED = false;

    static{
        refreshPropertiesMap();
    }

    public static String getPropertyValue(String key) {
        // The DSGC_CURRENT_ENV key is answered from SystemEnvConstants.ENV_CODE whenever that is
        // non-blank, without reading the map.
        if("DSGC_CURRENT_ENV".equals(key) && SystemEnvConstants.ENV_CODE!=null && SystemEnvConstants.ENV_CODE.trim().length()>0){
            return SystemEnvConstants.ENV_CODE;    //优先返回SystemEnvConstants中的当前环境
        }
        if(!FP_INITTED){
            refreshPropertiesMap();
            FP_INITTED = true;
        }
        return fndPropertiesMap.get(key);
    }

    public static RtnMsgBean refreshPropertiesMap() {
        RtnMsgBean b =new RtnMsgBean();
        Map<String, String> TempMap = new HashMap<String, String>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = DSUtils.getDSGCDBConnect();
            String sql ="select t.property_key,t.property_value,t.property_description from FND_PROPERTIES t ";
            ps= conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while(rs.next()){
                TempMap.put(rs.getString("property_key"), rs.getString("property_value"));
            }
            // Swapped in only after the whole result set is read; when keys repeat, the last row
            // read wins.
            fndPropertiesMap = TempMap;
            b.setRtnCode("S");
            b.setRtnMsg("成功刷新静态属性集！");
        }catch(Exception e){
            e.printStackTrace();
            b.setRtnMsg(e.getMessage());
            b.setRtnCode("E");
        }finally {
            DSUtils.close(rs);
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return b;
    }

    public static void main(String[] args){
        System.out.println(refreshPropertiesMap());
    }

}
