/*
 * Drains JSON request/response log messages from the in-memory queue DAG_LOG_QUEUE and stores each
 * one as database rows. onMessageImpl pulls one message at a time through receiveMsg, hands it to
 * recordDagLog, and pushes it back onto the queue with rollbackToQueue when recording returns
 * false or throws. recordDagLog looks up the consumer name and the API by path and method, inserts
 * one instance row under a fresh random track id, and inserts two payload rows keyed by that id.
 * It then commits on the same connection. When the queue is empty, noMsgToWait pauses on the
 * inherited lockObj before the next poll.
 */
package com.minedex.dsgc.mq.impl;

import com.alibaba.fastjson.JSONObject;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.DagLogBodyPayloadEntity;
import com.minedex.dsgc.logging.entitys.DagLogInstanceEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class DAGLogMQConsumer extends MQConsumer {

    public DAGLogMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    /**
     * Returns null when the queue is empty, which onMessageImpl takes as the signal to wait rather
     * than process.
     */
    public Object receiveMsg() throws Exception {
        return MemQueueServer.dequeue("DAG_LOG_QUEUE");
    }

    /**
     * Called both when recording returns false and when it throws, so a message that keeps failing
     * cycles back through the queue again and again.
     */
    public void rollbackToQueue(Object o) throws Exception {
        // 将信息重新放入队列中
        MemQueueServer.forceEnqueue("DAG_LOG_QUEUE", o);
    }

    @Override
    protected boolean onMessageImpl() throws Exception {
        boolean res = false;
        Object msgObj = receiveMsg();

        if (msgObj != null) {
            // Non-String objects have already been removed by receiveMsg and are dropped here
            // without being requeued.
            if (msgObj instanceof String) {
                String msg = (String) msgObj;

                try {
                    System.out.println("=======dequeue======>" + msg);
                    res = recordDagLog(msg);

                    if (!res) {
                        rollbackToQueue(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rollbackToQueue(msg);
                }
            }
        } else {
            noMsgToWait();
        }

        return res;
    }

    /**
     * Returns false only for an SQLException, after rolling back the connection. Any other
     * exception propagates to onMessageImpl, which requeues the message; examples are a missing
     * "request", "response", "latencies" or "uri" field causing a NullPointerException. Every
     * statement and the connection are closed in the finally block on all paths.
     */
    protected Boolean recordDagLog(String msg) throws Exception {

        Boolean isSuccess = true;
        PreparedStatement instPs = null;
        PreparedStatement getApiMsgPs = null;
        PreparedStatement insertApiLogInstancePs = null;
        PreparedStatement insertApiLogPayLoadPs = null;
        Connection loggingConn = null;
        JSONObject jsonObject = JSONObject.parseObject(msg);
        DagLogInstanceEntity dagLogInstanceEntity = new DagLogInstanceEntity();
        DagLogBodyPayloadEntity dagLogBodyReqPayloadEntity = new DagLogBodyPayloadEntity();
        DagLogBodyPayloadEntity dagLogBodyResPayloadEntity = new DagLogBodyPayloadEntity();
        String consumerCode = jsonObject.getString("consumer");
        dagLogInstanceEntity.setCsmCode(consumerCode);
        // Obtained outside the try, so a failure to connect skips the rollback and close below and
        // reaches onMessageImpl directly.
        loggingConn = DSUtils.getDSGCDBConnect();

        //将数据存入数据库中
        try {
            instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_GET_CSM_NAME_BY_CMS_CODE");
            instPs.setString(1, consumerCode);
            ResultSet csmNameSet = null;
            csmNameSet = instPs.executeQuery();
            System.out.println(csmNameSet.toString());
            if (csmNameSet != null) {
                // If several rows match, the last one wins; a null name is stored as an empty
                // string, and no match leaves the field unset.
                while (csmNameSet.next()) {
                    dagLogInstanceEntity.setExtraAttr2(csmNameSet.getString("csm_name") == null ? "" :csmNameSet.getString("csm_name"));
                }
            }

            // The value is read as milliseconds since the epoch, which is what Timestamp(long)
            // expects, and the same instant is reused as the creation date.
            Timestamp startTime = new Timestamp(jsonObject.getLong("started_at"));
            dagLogInstanceEntity.setStartTime(startTime);
            dagLogInstanceEntity.setCreationDate(startTime);//与startTime保持一致

            dagLogInstanceEntity.setClientIp(jsonObject.getString("client_ip"));
            dagLogInstanceEntity.setBsCode(jsonObject.getString("service"));
            String routeCode =jsonObject.getString("route");
            dagLogInstanceEntity.setRouteCode(routeCode);

            JSONObject request = jsonObject.getJSONObject("request");
            dagLogBodyReqPayloadEntity.setPayload(request.getString("body"));
            String method = request.getString("method");
            dagLogInstanceEntity.setHttpMethod(method);
            // A missing size is recorded as "0" instead of null.
            if (request.getString("size") != null) {
                dagLogInstanceEntity.setReqMsgSize(request.getString("size"));
            } else {
                dagLogInstanceEntity.setReqMsgSize("0");
            }
            dagLogInstanceEntity.setIbUri(request.getString("url"));

            // The query string is cut off before the API lookup so only the path is matched, e.g.
            // "/orders/1?x=2" becomes "/orders/1".
            String uri = request.getString("uri");
            if (uri.indexOf("?") != -1) {
                int index = uri.indexOf("?");
                uri = uri.substring(0, index);
            }
            getApiMsgPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_GET_API_MSG_BY_PATH");
            getApiMsgPs.setString(1, uri);
            getApiMsgPs.setString(2, method);
            ResultSet DSGCApiSet = null;
            DSGCApiSet = getApiMsgPs.executeQuery();
            // As with the consumer name, the last matching row wins; no match leaves all four API
            // fields null in the insert.
            if (DSGCApiSet != null) {
                while (DSGCApiSet.next()) {
                    dagLogInstanceEntity.setApiCode(DSGCApiSet.getString("api_code"));
                    dagLogInstanceEntity.setExtraAttr1(DSGCApiSet.getString("api_name"));
                    dagLogInstanceEntity.setExtraAttr3(DSGCApiSet.getString("app_code"));
                    dagLogInstanceEntity.setExtraAttr4(DSGCApiSet.getString("app_name"));
                }
            }

            JSONObject reqHeaders = request.getJSONObject("headers");
            dagLogInstanceEntity.setReqContentType(reqHeaders.getString("content-type"));
            // Every '/' is removed from the serialized headers before the 1000-character cap, so a
            // value like "application/json" is stored as "applicationjson".
            String reqHeadersStr = (reqHeaders.toJSONString()).replaceAll("/", "");
            if (reqHeadersStr.length() > 1000) {
                reqHeadersStr = reqHeadersStr.substring(0, 1000);
            }
            dagLogInstanceEntity.setReqHeaders(reqHeadersStr);

            JSONObject response = jsonObject.getJSONObject("response");
            dagLogBodyResPayloadEntity.setPayload(response.getString("body"));
            dagLogInstanceEntity.setResCode(response.getString("status"));
            if (response.getString("size") != null) {
                dagLogInstanceEntity.setResMsgSize(response.getString("size"));
            } else {
                dagLogInstanceEntity.setResMsgSize("0");
            }
            JSONObject resHeaders = response.getJSONObject("headers");
            dagLogInstanceEntity.setResContentType(resHeaders.getString("content-type"));
            String resHeadersStr = (resHeaders.toJSONString()).replaceAll("/", "");
            if (resHeadersStr.length() > 1000) {
                resHeadersStr = resHeadersStr.substring(0, 1000);
            }

            dagLogInstanceEntity.setResHeaders(resHeadersStr);

            // "request" is the total cost and "proxy" the backend cost, both bound as ints in the
            // instance insert.
            JSONObject latencies = jsonObject.getJSONObject("latencies");
            dagLogInstanceEntity.setCostTime(latencies.getInteger("request"));
            dagLogInstanceEntity.setBsCost(latencies.getInteger("proxy"));

            insertApiLogInstancePs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_API_LOG_INSTANCE");
            // The random UUID becomes the key that links the instance row to both payload rows.
            String trackId = String.valueOf(UUID.randomUUID());
            insertApiLogInstancePs.setString(1, trackId);
            insertApiLogInstancePs.setString(2, dagLogInstanceEntity.getCsmCode());
            insertApiLogInstancePs.setString(3, dagLogInstanceEntity.getExtraAttr2());//csm_name
            insertApiLogInstancePs.setTimestamp(4, dagLogInstanceEntity.getStartTime());
            insertApiLogInstancePs.setTimestamp(5, dagLogInstanceEntity.getCreationDate());
            insertApiLogInstancePs.setString(6, dagLogInstanceEntity.getClientIp());
            insertApiLogInstancePs.setString(7, dagLogInstanceEntity.getBsCode());
            insertApiLogInstancePs.setString(8, dagLogInstanceEntity.getRouteCode());
            insertApiLogInstancePs.setString(9, dagLogInstanceEntity.getHttpMethod());
            insertApiLogInstancePs.setString(10, dagLogInstanceEntity.getReqMsgSize());
            insertApiLogInstancePs.setString(11, dagLogInstanceEntity.getIbUri());
            insertApiLogInstancePs.setString(12, dagLogInstanceEntity.getApiCode());
            insertApiLogInstancePs.setString(13, dagLogInstanceEntity.getExtraAttr1());
            insertApiLogInstancePs.setString(14, dagLogInstanceEntity.getExtraAttr3());
            insertApiLogInstancePs.setString(15, dagLogInstanceEntity.getExtraAttr4());
            insertApiLogInstancePs.setString(16, dagLogInstanceEntity.getReqContentType());
            insertApiLogInstancePs.setString(17, dagLogInstanceEntity.getReqHeaders());
            insertApiLogInstancePs.setString(18, dagLogInstanceEntity.getResCode());
            insertApiLogInstancePs.setString(19, dagLogInstanceEntity.getResMsgSize());
            insertApiLogInstancePs.setString(20, dagLogInstanceEntity.getResContentType());
            insertApiLogInstancePs.setString(21, dagLogInstanceEntity.getResHeaders());
            insertApiLogInstancePs.setInt(22, dagLogInstanceEntity.getCostTime());
            insertApiLogInstancePs.setInt(23, dagLogInstanceEntity.getBsCost());
            insertApiLogInstancePs.executeUpdate();

            // The request and response payloads share the track id and differ only by the "IB" and
            // "OB" suffixes.
            dagLogBodyReqPayloadEntity.setPayloadId(trackId + "IB");
            dagLogBodyResPayloadEntity.setPayloadId(trackId + "OB");
            dagLogBodyReqPayloadEntity.setTrackId(trackId);
            dagLogBodyResPayloadEntity.setTrackId(trackId);

            insertApiLogPayLoadPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_API_LOG_PAYLOAD");
            insertApiLogPayLoadPs.setString(1, dagLogBodyReqPayloadEntity.getPayloadId());
            insertApiLogPayLoadPs.setString(2, dagLogBodyReqPayloadEntity.getPayload());
            insertApiLogPayLoadPs.setString(3, dagLogBodyReqPayloadEntity.getTrackId());
            insertApiLogPayLoadPs.executeUpdate();
            // The same prepared statement is rebound and executed a second time for the response
            // payload.
            insertApiLogPayLoadPs.setString(1, dagLogBodyResPayloadEntity.getPayloadId());
            insertApiLogPayLoadPs.setString(2, dagLogBodyResPayloadEntity.getPayload());
            insertApiLogPayLoadPs.setString(3, dagLogBodyResPayloadEntity.getTrackId());
            insertApiLogPayLoadPs.executeUpdate();
            // The instance row and both payload rows are committed together, only after all three
            // inserts have run.
            loggingConn.commit();
        } catch (SQLException e) {
            isSuccess = false;
            DSUtils.rollback(loggingConn);
            e.printStackTrace();
        } finally {
            DSUtils.close(instPs);
            DSUtils.close(getApiMsgPs);
            DSUtils.close(insertApiLogInstancePs);
            DSUtils.close(insertApiLogPayLoadPs);
            DSUtils.close(loggingConn);
        }
        return isSuccess;
    }

    /**
     * 队列为空时等待500毫秒
     */
    protected void noMsgToWait() throws Exception {
        // Waiting on lockObj releases the monitor, so a notify on the same object can end the
        // pause before the 500 milliseconds are up.
        synchronized (lockObj) {
            lockObj.wait(500);
        }
    }

    @Override
    protected void closeConsumer() {

    }
}
