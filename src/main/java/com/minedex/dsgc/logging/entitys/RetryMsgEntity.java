/*
 * Loads one retry record, keyed by track id, from the logging database into plain fields that
 * callers read through getters. loadData runs three queries in a fixed order. The instance query
 * fills the service, request and payload settings. The header and body queries then look up
 * payloads whose keys are the IB_LOB value plus "RH" or "RB". The payload loaders read ibLob and
 * plCompress set by the first query, so the order cannot change, and any query or decompression
 * failure reaches loadData as an unchecked exception and becomes false.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.resolver.LoggingConstants;
import com.minedex.dsgc.logging.utils.RetryJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RetryMsgEntity {

    private String servNo;
    private String trackId;
    private String runTimes;
    private String reqFrom;    
    private String contentType;
    private String httpOperation;
    private String soapOperation;

    private String plHeader;
    private String plBody;
    private String reqUser;
    private String ibLob;
    private String plCompress;
    private String plStoreType;
    private String urlParams;
    private String ibUri;

    /**
     * Only trackId is set here; every other field stays null until loadData or a setter fills it.
     */
    public RetryMsgEntity(String trackId) {
        super();
        this.trackId = trackId;
    }

    /**
     * Returns false only when an exception escapes one of the three loaders. Each loader rethrows
     * a failed query or decompression, so such a failure yields false.
     */
    public boolean loadData(Connection loggingConn){
        boolean res=true;

        try {
            // Must run first: it sets ibLob and plCompress, which both payload loaders read to
            // build their lookup keys and to decide on decompression.
            getLogInstInfo(loggingConn);
            getPlHeader(loggingConn);
    			getPlBODY(loggingConn);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in the header query skips the body query, so the instance fields may
            // already be set while plBody is still null.
            res=false;
        } 
        
        return res;
    }

    private void getPlHeader(Connection loggingConn) {
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            // Binds the track id and the header key, ibLob plus "RH"; if ibLob is still null,
            // string concatenation makes the key "nullRH".
            ps=RetryJobDBUtils.getSQLPreparedStatement(loggingConn,"SQL_RETRY_JOB_GETPLHEADERINFO");
            ps.setString(1, trackId);
            ps.setString(2, ibLob+"RH");
            rs=ps.executeQuery();
            // Each row overwrites plHeader, so with several matching rows the last one read is
            // kept; with no rows plHeader keeps its earlier value.
            while(rs.next()) {
                plHeader=rs.getString("payload_data");
                // Decompresses only non-empty text whose record flag equals PL_COMPRESS_NEED
                // ("1"); a flag of "0" or null leaves the stored text unchanged.
                if(plHeader!=null&&plHeader.length()>0&&LoggingConstants.PL_COMPRESS_NEED.equals(plCompress)) {
                    plHeader = MsgCompressUtil.deCompress(plHeader);
                    // A null result from decompression is raised as an error, so a compressed
                    // payload that cannot be decompressed is not stored as null.
                    if(plHeader==null) {
                        throw new IllegalStateException("payload "+ibLob+"RH cannot be decompressed");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in an unchecked exception lets loadData catch it and return false.
            throw new RuntimeException(e);
        }finally {
            // Closes the result set before its statement; the connection stays open because the
            // caller passed it in and owns it.
            DSUtils.close(rs);
            DSUtils.close(ps);
            
        }
    }


    private void getPlBODY(Connection loggingConn) {
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            // Same lookup as the header loader but with ibLob plus "RB", filling plBody under the
            // same overwrite, decompression and failure rules.
            ps=RetryJobDBUtils.getSQLPreparedStatement(loggingConn,"SQL_RETRY_JOB_GETPLBODYINFO");
            ps.setString(1, trackId);
            ps.setString(2, ibLob+"RB");
            rs=ps.executeQuery();
            while(rs.next()) {
                plBody=rs.getString("payload_data");
                if(plBody!=null&&plBody.length()>0&&LoggingConstants.PL_COMPRESS_NEED.equals(plCompress)) {
                    plBody = MsgCompressUtil.deCompress(plBody);
                    if(plBody==null) {
                        throw new IllegalStateException("payload "+ibLob+"RB cannot be decompressed");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            DSUtils.close(rs);
            DSUtils.close(ps);
            
        }
    }


    private void getLogInstInfo(Connection loggingConn) {
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            ps=RetryJobDBUtils.getSQLPreparedStatement(loggingConn,"SQL_RETRY_JOB_GETRETRYINFO");
            // Only the track id is bound; columns are then read by name, so a column absent from
            // the query's result raises an SQLException and fails the whole load.
            ps.setString(1, trackId);
            rs=ps.executeQuery();
            // The last row read wins; with no rows every field keeps its value (null on a fresh
            // instance) and nothing here throws.
            while(rs.next()) {
                servNo=rs.getString("serv_no");
                soapOperation=rs.getString("serv_oper");
                reqFrom=rs.getString("REQ_FROM");
                ibLob=rs.getString("IB_LOB");
                plCompress=rs.getString("PL_COMPRESS");
                plStoreType=rs.getString("PL_STORE_TYPE");
                contentType=rs.getString("content_type");
                reqUser=rs.getString("ACCESS_USER");
                httpOperation=rs.getString("http_oper");
                urlParams=rs.getString("url_params");
                // The run count is kept as the raw column text, not parsed into a number.
                runTimes=rs.getString("RUN_TIMES");
                ibUri=rs.getString("ib_uri");
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            DSUtils.close(rs);
            DSUtils.close(ps);
            
        }
    }

    /**
     * Getters and setters only read or write fields; none of them triggers a database load.
     */
    public String getServNo() {
        return servNo;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(String runTimes) {
        this.runTimes = runTimes;
    }

    public String getReqFrom() {
        return reqFrom;
    }

    public void setReqFrom(String reqFrom) {
        this.reqFrom = reqFrom;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHttpOperation() {
        return httpOperation;
    }

    public void setHttpOperation(String httpOperation) {
        this.httpOperation = httpOperation;
    }

    public String getSoapOperation() {
        return soapOperation;
    }

    public void setSoapOperation(String soapOperation) {
        this.soapOperation = soapOperation;
    }

    public String getPlHeader() {
        return plHeader;
    }

    public void setPlHeader(String plHeader) {
        this.plHeader = plHeader;
    }

    public String getPlBody() {
        return plBody;
    }

    public void setPlBody(String plBody) {
        this.plBody = plBody;
    }

    public String getReqUser() {
        return reqUser;
    }

    public void setReqUser(String reqUser) {
        this.reqUser = reqUser;
    }

    public String getIbLob() {
        return ibLob;
    }

    public void setIbLob(String ibLob) {
        this.ibLob = ibLob;
    }

    public String getPlCompress() {
        return plCompress;
    }

    public void setPlCompress(String plCompress) {
        this.plCompress = plCompress;
    }

    public String getPlStoreType() {
        return plStoreType;
    }

    public void setPlStoreType(String plStoreType) {
        this.plStoreType = plStoreType;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public String getIbUri() {
		return ibUri;
	}

	public void setIbUri(String ibUri) {
		this.ibUri = ibUri;
	}

}
