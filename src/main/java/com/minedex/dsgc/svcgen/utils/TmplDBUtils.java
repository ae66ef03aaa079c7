/*
 * Holds the SQL text used to read and write service-generation data: template rows, outbound HTTP
 * headers, generated code files with their headers, service objects and their URIs. Most
 * statements are public string constants that callers prepare themselves. Ten more are reached
 * through integer codes that getSQLPreparedStatement turns into a PreparedStatement on the
 * caller's connection. Every statement uses positional "?" parameters, so values must be bound in
 * the column order written in the SQL. The outbound header delete finds its rows through the
 * template table, so it must run before the template delete for the same serv_no and is_profile,
 * or it matches nothing.
 */
package com.minedex.dsgc.svcgen.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TmplDBUtils {

    /**
     * Codes 1 to 10 are the only values getSQLPreparedStatement recognizes; any other int makes it
     * return null.
     */
    public static final int SQL_QUERY_TMPL = 1;
    public static final int SQL_SAVE_CODEFILES = 2;
    public static final int SQL_GET_CODEFILES = 3;
    public static final int SQL_GET_VID_BY_SGOBJCODE = 4;
    public static final int SQL_DISABLE_FILES = 5;
    public static final int SQL_INSERT_FILES_HEADER = 6;

    public static final int SQL_DEL_SERV_URIS = 7;
    public static final int SQL_INSRT_SERV_URIS = 8;
    public static final int SQL_DEL_SVCOBJ_URIS = 9;
    public static final int SQL_INSERT_SVCOBJ_URIS = 10;


    public static final String TBL_NAME_TMPL = "DSGC_SVCGEN_TMPL";

    public static final String COL_SERV_NO = "SERV_NO";
    public static final String COL_IS_PROFILE= "IS_PROFILE";

    /**
     * Joins each template to its object row on serv_no = obj_code, so a template with no matching
     * DSGC_SVCGEN_OBJ row is not returned; the parameters are serv_no, then is_profile.
     */
    public static final String SQL_GET_TMPL_BY_SGOBJCODE= "select t.*,o.sys_code,o.obj_desc " +
            "from DSGC_SVCGEN_TMPL t,DSGC_SVCGEN_OBJ o where t.serv_no = o.obj_code and t.serv_no = ? and t.is_profile = ?";

    /**
     * Same join as the query above, filtered by deve_id instead of serv_no and is_profile.
     */
    public static final String SQL_GET_TMPL_BY_KEY = "select t.*,o.sys_code,o.obj_desc " +
            "from DSGC_SVCGEN_TMPL t,DSGC_SVCGEN_OBJ o where t.serv_no = o.obj_code and t.deve_id = ?";

    /**
     * Aliases POP_NAME and POP_VALUE to HEADER_NAME and HEADER_VALUE, so code reading the result
     * set uses those labels.
     */
    public static final String SQL_GET_OB_HEADERS = "select POP_NAME HEADER_NAME,POP_VALUE HEADER_VALUE from DSGC_SVCGEN_OB_HTTPHDS where DEVE_ID = ?";

    //delete outbound http headers
    public static final String SQL_DEL_OB_HEADER = "delete from DSGC_SVCGEN_OB_HTTPHDS " +
            "where deve_id in(select t.deve_id from DSGC_SVCGEN_TMPL t where t.serv_no = ? and t.is_profile = ? )";

    //delete template config
    public static final String SQL_DEL_TMPL_CFG= "delete from DSGC_SVCGEN_TMPL where serv_no = ? and is_profile = ?";


    /**
     * Six parameters in order: log_id, serv_no, Tmpl_Flag, deve_id, User_Code, Gen_Date.
     */
    public static final String SQL_INSERT_GEN_LOG = "insert into  DSGC_SVCGEN_GEN_LOG(log_id,serv_no,Tmpl_Flag,deve_id," +
            "User_Code,Gen_Date) values(?,?,?,?,?,?) ";

    /**
     * OBJECT_VERSION_NUMBER is written as the literal 1; every other column is bound by position
     * in the order listed, from DEVE_ID as parameter 1 to LAST_UPDATE_DATE as the last.
     */
    public static final String SQL_INSERT_TMPL_CNT = "insert into "+TBL_NAME_TMPL+"(\n" +
            "DEVE_ID,\n" +
            "SERV_NO,\n" +
            "FLAG,\n" +
            "PROJECT_DIRE,\n" +
            "INTERFACE_DIRE,\n" +
            "WSDL_NAME,\n" +
            "PORT,\n" +
            "BUSI_SERV_NAME,\n" +
            "BUSI_SERV_URI,\n" +
            "PROXY_SERV_NAME,\n" +
            "PROXY_SERV_URI,\n" +
            "VISIT_USER_NAME,\n" +
            "VISIT_USER_PSWD,\n" +
            "TEXT_ATTRIBUTE1,\n" +
            "TEXT_ATTRIBUTE2,\n" +
            "TEXT_ATTRIBUTE3,\n" +
            "PIPE_NAME,\n" +
            "IS_PROFILE,\n" +
            "PROVIDER,\n" +
            "PROXY_SERV_NAME1,\n" +
            "PROXY_SERV_URI1,\n" +
            "SERV_CODE_NAME,\n" +
            "SA_CODE,\n" +
            "CREATED_BY,\n" +
            "CREATION_DATE,\n" +
            "LAST_UPDATED_BY,\n" +
            "LAST_UPDATE_DATE,\n" +
            "OBJECT_VERSION_NUMBER) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1)";




    /**
     * The version literal 1 sits in the eighth column and takes no parameter, so eleven parameters
     * remain: POP_ID through TEXT_ATTRIBUTE3 are 1 to 7, and CREATED_BY through LAST_UPDATE_DATE
     * are 8 to 11.
     */
    public static final String SQL_INSERT_OB_HD = "insert into DSGC_SVCGEN_OB_HTTPHDS(\n" +
            "POP_ID,\n" +
            "DEVE_ID,\n" +
            "POP_NAME,\n" +
            "POP_VALUE,\n" +
            "TEXT_ATTRIBUTE1,\n" +
            "TEXT_ATTRIBUTE2,\n" +
            "TEXT_ATTRIBUTE3,\n" +
            "OBJECT_VERSION_NUMBER,\n" +
            "CREATED_BY,\n" +
            "CREATION_DATE,\n" +
            "LAST_UPDATED_BY,\n" +
            "LAST_UPDATE_DATE) values(?,?,?,?,?,?,?,1,?,?,?,?)";



    /**
     * nvl keeps the stored obj_name, obj_desc and sys_code when the bound value is null, while
     * obj_type is always overwritten and the version goes up by one; parameters are updater, date,
     * type, name, desc, sys code, then obj_code.
     */
    public static final String SQL_UPD_SVCGEN_OBJ = "update DSGC_SVCGEN_OBJ\n" +
            "   set last_updated_by       = ?,\n" +
            "       OBJECT_VERSION_NUMBER = OBJECT_VERSION_NUMBER + 1,\n" +
            "       last_update_date      = ?,\n" +
            "       obj_type = ?,\n" +
            "       obj_name = nvl(?,obj_name),\n" +
            "       obj_desc = nvl(?,obj_desc),\n" +
            "       sys_code = nvl(?,sys_code)\n" +
            " where obj_code = ?";


    /**
     * Version is fixed at 1 and IS_ENABLE at 'Y', leaving sixteen parameters: the four audit
     * columns first, then OBJ_ID as parameter 5 through SYS_CODE as parameter 16.
     */
    public static final String SQL_INSERT_SVCGEN_OBJ = "insert into DSGC_SVCGEN_OBJ\n" +
            "  (OBJECT_VERSION_NUMBER,\n" +
            "   CREATED_BY,\n" +
            "   CREATION_DATE,\n" +
            "   LAST_UPDATED_BY,\n" +
            "   LAST_UPDATE_DATE,\n" +
            "   IS_ENABLE,\n" +
            "   OBJ_ID,\n" +
            "   OBJ_TYPE,\n" +
            "   OBJ_CODE,\n" +
            "   OBJ_NAME,\n" +
            "   OBJ_DESC,\n" +
            "   SERV_NO,\n" +
            "   TEXT_ATTR1,\n" +
            "   TEXT_ATTR2,\n" +
            "   TEXT_ATTR3,\n" +
            "   TEXT_ATTR4,\n" +
            "   TEXT_ATTR5,\n" +
            "   SYS_CODE)\n" +
            "values\n" +
            "  (1, ?, ?, ?, ?,'Y', ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ";


    /**
     * Only enabled objects match, so a disabled or unknown code gives an empty result.
     */
    public final static String SQL_GET_SERVNO_BY_CODE = "select serv_no from DSGC_SVCGEN_OBJ where OBJ_CODE = ? and IS_ENABLE = 'Y' ";


    /**
     * Maps one of the int codes above to its SQL and prepares it on conn; the caller binds the
     * parameters and owns the returned statement, including closing it.
     */
    public static PreparedStatement getSQLPreparedStatement(Connection conn, int sqlCode) throws SQLException {
        PreparedStatement ps = null;
        String sql = null;
        if(SQL_QUERY_TMPL == sqlCode ){
            // Reads creator and creation time of DSGC_EXEC_ST rows with the given ST and stat '0',
            // plus the database's current time as CUR_DATE.
            sql = "select CREATED_BY,CREATION_DATE,sysdate CUR_DATE from DSGC_EXEC_ST " +
                    "where ST  = ? and stat='0'";

        }else if(SQL_SAVE_CODEFILES == sqlCode ){
            // Parameters are vid, name, suffix, content and dp_code, then the four audit values
            // after the literal version 1.
            sql = "insert into DSGC_SVCGEN_FILES(vid,file_name,file_suffix,file_content,dp_code,OBJECT_VERSION_NUMBER,CREATED_BY,CREATION_DATE,LAST_UPDATED_BY,LAST_UPDATE_DATE) " +
                    "values(?,?,?,?,?,1,?,?,?,?)";
        }else if(SQL_GET_CODEFILES == sqlCode){
            // Code 4 yields the vid of the enabled header for a serv_no; this query then loads the
            // file rows stored under that vid.
            sql = "select file_name,file_suffix,file_content,dp_code from DSGC_SVCGEN_FILES where vid = ?";
        }else if(SQL_GET_VID_BY_SGOBJCODE == sqlCode){
            sql = "select vid from DSGC_SVCGEN_FILES_HEADER where serv_no = ? and is_enable = 'Y'";
        }else if(SQL_DISABLE_FILES == sqlCode){
            // Marks every enabled header of a serv_no as 'N'; inserting with code 6 afterwards
            // leaves the new header as the only enabled one for that serv_no.
            sql = "update DSGC_SVCGEN_FILES_HEADER set is_enable = 'N',LAST_UPDATED_BY =?,LAST_UPDATE_DATE= ?" +
                    " where serv_no = ? and is_enable = 'Y'";
        }else if (SQL_INSERT_FILES_HEADER == sqlCode){
            // is_enable is fixed to 'Y' and version to 1; the parameters are serv_no, vid,
            // tmpl_code, then four audit values.
            sql = "insert into DSGC_SVCGEN_FILES_HEADER(serv_no,vid,tmpl_code,is_enable,OBJECT_VERSION_NUMBER,CREATED_BY,CREATION_DATE,LAST_UPDATED_BY,LAST_UPDATE_DATE) " +
                    "values(?,?,?,'Y',1,?,?,?,?)";
        }else if (SQL_DEL_SERV_URIS == sqlCode){
            // Codes 7 and 8 replace a service's rows in DSGC_SERVICES_URI by delete and reinsert
            // on SERV_NO; codes 9 and 10 do the same on DSGC_SVCGEN_URI by OBJ_CODE, and that
            // insert also carries HTTP_METHOD.
            sql =  "delete from DSGC_SERVICES_URI where SERV_NO = ? ";
        }else if (SQL_INSRT_SERV_URIS == sqlCode){
            sql =  "insert into DSGC_SERVICES_URI(SERV_NO,ib_uri,soap_oper,uri_type,transport_type,CREATED_BY,LAST_UPDATED_BY) values(?,?,?,?,?,?,?)";
        }else if (SQL_DEL_SVCOBJ_URIS == sqlCode){
            sql =  "delete from DSGC_SVCGEN_URI where OBJ_CODE = ? ";
        }else if (SQL_INSERT_SVCOBJ_URIS == sqlCode){
            sql =  "insert into DSGC_SVCGEN_URI(OBJ_CODE,ib_uri,soap_oper,uri_type,transport_type,HTTP_METHOD,CREATED_BY,LAST_UPDATED_BY) values(?,?,?,?,?,?,?,?)";
        }else{
            // Returning here keeps prepareStatement from being called with a null SQL string and
            // leaves conn untouched.
            return null;
        }
        // ps is never assigned before this point, so each recognized code prepares a new
        // statement.
        if (null == ps) {
            ps = conn.prepareStatement(sql);
        }
        return ps;
    }

}
