/*
 * Holds the settings for one SAP connection and moves them to and from DSGC_SVCGEN_CONN rows whose
 * conn_type is SAP. Rows are keyed by conn_name for both loading and saving. The generic columns
 * attr1 to attr6 carry, in order, user, password, client, language, host and system number, so
 * covertResultToObject and storeInDB must keep that mapping in step. storeInDB updates the row
 * with the same name or inserts a new one, generating a fresh connId on insert.
 */
package com.minedex.dsgc.sap.bean;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SapConfiguration {

    private String host;
    private String sysnr;
    private String client;
    private String user;
    private String password;
    private String lang;
    private String connName;
    private String connId;

    /**
     * Both load queries share this column list, so covertResultToObject can read a row from either
     * query.
     */
    private static String loadAllSql = "select conn_id,conn_name,attr1,attr2,attr3,attr4,attr5,attr6,attr7,attr8 " +
            "from DSGC_SVCGEN_CONN where conn_type= 'SAP' ";
    /**
     * Adds the name filter to the WHERE clause, making it the only parameter.
     */
    private static String loadSql = loadAllSql+" and conn_name = ?";
    /**
     * The version starts at 1. The 13 placeholders are the audit user and time twice, then id,
     * name, type and attr1 to attr6.
     */
    private static String insertSql = "insert into DSGC_SVCGEN_CONN(OBJECT_VERSION_NUMBER,CREATED_BY,CREATION_DATE," +
            "LAST_UPDATED_BY,LAST_UPDATE_DATE,conn_id,conn_name,conn_type,attr1,attr2,attr3,attr4,attr5,attr6) " +
            "values(1,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Matches by name within SAP rows and increments the version; an update never changes conn_id
     * or conn_name.
     */
    private static String updSql = "update DSGC_SVCGEN_CONN set OBJECT_VERSION_NUMBER=OBJECT_VERSION_NUMBER+1," +
            "LAST_UPDATED_BY = ?,LAST_UPDATE_DATE= ?, attr1 = ? , attr2 = ? , attr3 = ? , attr4 = ? , attr5 = ? , attr6 = ?  " +
            "where conn_name = ? and conn_type= 'SAP' ";

    /**
     * Returns the first matching row, or null when the name is unknown. Resources are closed
     * whether or not the query throws.
     */
    public static SapConfiguration loadFromDB(String connName) throws Exception{
        Connection conn=null;
        PreparedStatement ps=null;
        ResultSet res=null;
        SapConfiguration cfg=null;
        try {
            conn= DSUtils.getDSGCDBConnect();
            ps = conn.prepareStatement(loadSql);
            ps.setString(1,connName);
            res = ps.executeQuery();

            if (res.next()) {
                cfg = covertResultToObject(res);
            }
        }finally {
            DSUtils.close(res);
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return cfg;
    }

    /**
     * Returns an empty list, not null, when no SAP rows exist.
     */
    public static List<SapConfiguration> loadAllFromDB() throws Exception{
        Connection conn=null;
        PreparedStatement ps=null;
        ResultSet res=null;
        List<SapConfiguration> lst = new ArrayList<>();
        try {
            conn= DSUtils.getDSGCDBConnect();
            ps = conn.prepareStatement(loadAllSql);
            res = ps.executeQuery();
            while (res.next()) {
                SapConfiguration cfg = covertResultToObject(res);
                lst.add(cfg);
            }
        }finally {
            DSUtils.close(res);
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return lst;
    }

    /**
     * Reads only the current row, so callers must first advance the cursor with next().
     */
    private static SapConfiguration covertResultToObject(ResultSet res)throws SQLException {
        SapConfiguration cfg =new SapConfiguration();
        cfg.setConnId(res.getString("conn_id"));
        cfg.setConnName(res.getString("conn_name"));
        cfg.setUser(res.getString("attr1"));
        cfg.setPassword(res.getString("attr2"));
        cfg.setClient(res.getString("attr3"));
        cfg.setLang(res.getString("attr4"));
        cfg.setHost(res.getString("attr5"));
        cfg.setSysnr(res.getString("attr6"));
        return cfg;
    }

    /**
     * Tries an update first and inserts only if no row matched; a null user is stored as "-1".
     */
    public void storeInDB(String loginUser) throws Exception{
        Connection conn=null;
        PreparedStatement updPs=null;
        PreparedStatement insertPs=null;
        String operator = loginUser == null ? "-1" : loginUser;
        try {
            conn= DSUtils.getDSGCDBConnect();
            Timestamp curDate = new Timestamp(System.currentTimeMillis());
            updPs = conn.prepareStatement(updSql);
            updPs.setString(1,operator);
            updPs.setTimestamp(2,curDate);
            updPs.setString(3,user);
            updPs.setString(4,password);
            updPs.setString(5,client);
            updPs.setString(6,lang);
            updPs.setString(7,host);
            updPs.setString(8,sysnr);
            updPs.setString(9,connName);

            int updRow = updPs.executeUpdate();
            // A zero count means no SAP row had this name yet.
            if (updRow<=0){
                insertPs = conn.prepareStatement(insertSql);
                insertPs.setString(1,operator);
                insertPs.setTimestamp(2,curDate);
                insertPs.setString(3,operator);
                insertPs.setTimestamp(4,curDate);
                // The new id replaces any id already held by this object, so after an insert
                // connId matches the stored row.
                connId = UUID.randomUUID().toString();
                insertPs.setString(5,connId);
                insertPs.setString(6,connName);
                insertPs.setString(7,"SAP");
                insertPs.setString(8,user);
                insertPs.setString(9,password);
                insertPs.setString(10,client);
                insertPs.setString(11,lang);
                insertPs.setString(12,host);
                insertPs.setString(13,sysnr);


                insertPs.executeUpdate();

            }

        }finally {
            DSUtils.close(insertPs);
            DSUtils.close(updPs);
            DSUtils.close(conn);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setSysnr(String sysnr) {
        this.sysnr = sysnr;
    }

    public String getSysnr() {
        return sysnr;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getClient() {
        return client;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public String getConnName() {
        return connName;
    }

    public void setConnName(String connName) {
        this.connName = connName;
    }

    public String getConnId() {
        return connId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }
}
