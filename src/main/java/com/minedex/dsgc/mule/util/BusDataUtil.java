/*
 * Builds a JSON-style bus-count record from a Mule event and writes bus counts to the logging
 * database. The two database methods share one pattern: open a connection, fetch a named SQL
 * statement, bind its parameters in placeholder order and execute. They return false on any
 * exception, and the statement and connection are closed in finally either way.
 */
package com.minedex.dsgc.mule.util;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BusCountEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.ystar.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.mule.api.MuleEvent;

public class BusDataUtil {
    public static final String BUS_CNT = "BUS_CNT";

    public BusDataUtil() {
    }

    /**
     * The uri flow variable takes priority and the param map is the fallback; null is returned
     * when both are blank. The trackId is the message root id.
     */
    public static String getBusCntData(MuleEvent event,Map<String,String> param,String toSystem){
        String uri = (String)event.getFlowVariable("uri");
        if(StringUtil.isBlack(uri)){
            uri = (String) param.get("uri");
        }
        //uri为空则不生成数据
        if(StringUtil.isBlack(uri)){
            return  null;
        }
        String trackId = event.getMessage().getMessageRootId();
        String bsCnt = (String)event.getFlowVariable("bsCnt");
        StringBuffer sb = new StringBuffer("{");
        sb.append("\"trackId\": \"").append(trackId).append("\",");
        sb.append("\"ibUri\": \"").append(uri).append("\",");
        sb.append("\"toSystem\": \"").append(toSystem).append("\",");
        // The bsCount value is appended without quotes so it reads as a number: "3" yields
        // "bsCount": 3 }, and a null bsCnt yields null.
        sb.append("\"bsCount\": ").append(bsCnt).append(" }");
        System.out.println(sb.toString());
        return sb.toString();
    }

    public static boolean updLogInstanceBsCnt(String trackId , String bsCnt){
        Connection loggingConn = null;
        PreparedStatement jobPs = null;
        try{
            loggingConn = DSUtils.getDSGCDBConnect();
            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_LOG_BS_CNT");
            // The count binds to placeholder 1 and the trackId to placeholder 2, so this order
            // must match the SQL_UPD_LOG_BS_CNT statement.
            jobPs.setString(1, bsCnt);
            jobPs.setString(2, trackId);
            jobPs.executeUpdate();
        }catch (Exception e){
            return false;
        }finally {
            DSUtils.close(jobPs); DSUtils.close(loggingConn);
        }
        return true;
    }

    public static boolean recordBsCount(BusCountEntity busCountEntity){
        Connection loggingConn = null;
        PreparedStatement jobPs = null;
        try{
            loggingConn = DSUtils.getDSGCDBConnect();
            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INT_BS_CNT");
            // The binding order is trackId, then the count as an int, then the uri, then toSystem.
            jobPs.setString(1, busCountEntity.getTrackId());
            jobPs.setInt(2, busCountEntity.getBsCount());
            jobPs.setString(3, busCountEntity.getIbUri());
            jobPs.setString(4, busCountEntity.getToSystem());
            jobPs.executeUpdate();
        }catch (Exception e){
            return false;
        }finally {
            DSUtils.close(jobPs); DSUtils.close(loggingConn);
        }
        return true;
    }
}
