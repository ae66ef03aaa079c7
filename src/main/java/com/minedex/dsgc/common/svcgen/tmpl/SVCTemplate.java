/*
 * Base for service code templates: a subclass produces code files, and this class saves them to
 * the database, reads them back and writes them to disk. It also holds static helpers that store
 * and load a service object's template configuration and its HTTP headers. generateCode asks the
 * subclass to fill a list, then storeServCodeFileList writes every file under one new group id,
 * adds a header row and, when tcb asks for it, the template configuration, all in one transaction.
 * writeCodeToFileSystem reads the latest files back through queryServCodeFiles, which also records
 * their vid in this object, lets the subclass edit them for a deploy profile, and writes each one
 * under a target directory. Several static helpers accept a null connection and then open and
 * close their own. None of the helpers that take a Connection commit it, so the caller owns the
 * transaction.
 */
package com.minedex.dsgc.common.svcgen.tmpl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.common.svcgen.bean.ServUriBean;
import com.minedex.dsgc.common.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.common.svcgen.tmpl.impl.osb.IDEServCodeTmpl;
import com.minedex.dsgc.common.svcgen.utils.OsbSVCTemplDBUtils;
import com.minedex.dsgc.common.svcgen.utils.SVCGenDBUtils;
import com.minedex.dsgc.common.svcgen.utils.TmplDBUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import sun.misc.BASE64Decoder;

public abstract class SVCTemplate {
  public static final String separator = "/";

  /**
   * Template code written into the file-set header row by storeServCodeFileList.
   */
  protected String tmplCode = null;
  /**
   * Id of the file set last read by queryServCodeFiles. It stays null until that read finds a row,
   * and writeCodeToFileSystem returns it as rtnValue1.
   */
  protected String vid = null;
  /**
   * Template configuration to persist along with generated files. It may be null, and it is saved
   * only when isNeedUpdStore is true.
   */
  protected TmplCntBean tcb = null;

  public SVCTemplate(String tmplCode, TmplCntBean tcb) {
    this.tmplCode = tmplCode;
    this.tcb = tcb;
  }

  /**
   * Runs the subclass generator into a fresh list and persists the result. Storage happens only
   * when generation succeeds and yields at least one file. A successful run with no files returns
   * the generator's own result untouched, and nothing is written. When storage fails, the returned
   * bean carries the storage error instead of the generator's message.
   */
  public RtnMsgBean generateCode(String loginUser, String sgObjCode, Map<String, Object> paramMap) throws
    Exception {
    List<CodeFileBean> generatedFileList = new ArrayList<CodeFileBean>();
    RtnMsgBean rmb = this.generateCode(generatedFileList, sgObjCode, paramMap);
    if (rmb.getRtnCodeIsSuccess() && generatedFileList.size() > 0) {
      rmb = this.storeServCodeFileList(generatedFileList, loginUser, sgObjCode);
      if (rmb.getRtnCodeIsSuccess()) {
        rmb.setRtnMsg("generate code successed!");
      }
    }
    return rmb;
  }

  /**
   * Reads the stored files for the object, lets the subclass adapt them to the deploy profiles,
   * then writes each file below destDir. The checks run after the edit, so a failed edit is
   * returned as is. A blank destDir or an empty list gives a failure bean and writes nothing. On
   * success, rtnList1 holds the relative paths written and rtnValue1 holds the vid recorded by the
   * query. Write errors propagate as exceptions, and files already written stay on disk.
   */
  public RtnMsgBean writeCodeToFileSystem(String sgObjCode,
                                          String deployProfiles,
                                          String destDir) throws Exception {
    List<CodeFileBean> codeFileList = queryServCodeFiles(sgObjCode);
    RtnMsgBean rmb = editByDeployProfiles(codeFileList, deployProfiles);
    if (rmb.getRtnCodeIsSuccess()) {

      if (destDir == null || destDir.length() == 0) {
        rmb.setRtnCodeFailed();
        rmb.setRtnMsg("the dest dir is null!");
      } else if (codeFileList.size() == 0) {
        rmb.setRtnCodeFailed();
        rmb.setRtnMsg("get 0 files!");
      } else {
        // Normalises the separators in destDir before each file path is resolved against it.
        destDir = DFileUtils.replaceFileSeparator(destDir);
        Iterator<CodeFileBean> iters = codeFileList.iterator();
        List<String> writedFileList = new ArrayList<String>();
        while (iters.hasNext()) {
          CodeFileBean cfb = iters.next();
          // The stored name is a path relative to destDir. commons-io creates missing parent
          // directories and replaces any existing file; for example, the name src/a.xml under /out
          // becomes /out/src/a.xml.
          File destFile = new File(destDir, cfb.getFileNamePath());
          FileUtils.writeStringToFile(destFile, cfb.getFileContent(), "UTF-8");
          writedFileList.add(cfb.getFileNamePath());
        }
        rmb.setRtnCodeSuccess();
        rmb.setRtnMsg("write file sucess!");
        rmb.setRtnList1(writedFileList);
        rmb.setRtnValue1(this.vid);
      }
    }
    return rmb;
  }

  /**
   * Subclass hook: adds generated files to fileList and reports success or failure. The public
   * overload stores the list only when this reports success.
   */
  public abstract RtnMsgBean generateCode(List<CodeFileBean> fileList,
                                          String servNo,
                                          Map<String, Object> paramMap);

  /**
   * Subclass hook called by writeCodeToFileSystem before writing. It works on the list read from
   * the database, and the bean it returns is reused as the final result.
   */
  protected abstract RtnMsgBean editByDeployProfiles(List<CodeFileBean> fileList,
    String deployProfiles);

  public abstract RtnMsgBean generateCustomization(String sgObjCode);

  /**
   * Subclass hook that derives service URIs from stored code files.
   */
  protected abstract List<ServUriBean> generateServIBUriList(List<CodeFileBean> fileList) throws
    Exception;

  /**
   * Loads the stored files of the object and hands them to the subclass to derive URIs. When no
   * file set is found, the subclass receives an empty list.
   */
  public List<ServUriBean> resolveServIBUriList(String sgObjCode) throws
    Exception {
    List<CodeFileBean> files = this.queryServCodeFiles(sgObjCode);
    if (files != null) {
      return this.generateServIBUriList(files);
    } else {
      return null;
    }
  }

  /**
   * Saves one generation run in a single transaction. Every file row shares a new random group id.
   * Then statement 5 runs for the user and object, statement 6 inserts a header row tying the
   * object to the group id and tmplCode, and the template configuration may be rewritten. Any
   * exception rolls everything back and puts the exception detail into the message. On success,
   * rtnValue1 holds the group id.
   */
  private RtnMsgBean storeServCodeFileList(List<CodeFileBean> fileList,
                                           String loginUser,
                                           String sgObjCode) {
    RtnMsgBean rmb = new RtnMsgBean();
    // One id per call groups all files of this run.
    String fileUnionId = UUID.randomUUID().toString();
    if (fileList == null || fileList.size() == 0) {
      rmb.setRtnCodeFailed();
      rmb.setRtnMsg("no files generated!");
    } else {
      Iterator<CodeFileBean> iters = fileList.iterator();
      Connection conn = null;
      PreparedStatement savePs = null;
      PreparedStatement disableOldFilesPs = null;
      PreparedStatement insertNewFilesHeaderPs = null;
      PreparedStatement saveUriPs = null;
      PreparedStatement delOldUri = null;


      try {
        conn = DSUtils.getDSGCDBConnect();
        // Auto-commit is off so that the file rows, the header and the configuration commit or
        // roll back together.
        conn.setAutoCommit(false);

        // Statement 2 takes seven parameters per file. Each file is added to one batch, which is
        // executed after the loop.
        savePs = TmplDBUtils.getSQLPreparedStatement(conn,
          2);
        while (iters.hasNext()) {

          CodeFileBean f = iters.next();
          System.out.println(f.getFileNamePath());
          savePs.setString(1,
            fileUnionId);
          savePs.setString(2,
            f.getFileNamePath());
          // A blank suffix or deploy profile flag is stored as SQL NULL rather than as an empty
          // string.
          if (f.getFileSuffix() != null && f.getFileSuffix().length() > 0)
            savePs.setString(3,
              f.getFileSuffix());
          else
            savePs.setNull(3, Types.NULL);

          savePs.setString(4,
            f.getFileContent());
          if (f.getDeployProfilesFlag() != null &&
            f.getDeployProfilesFlag().length() > 0) {
            savePs.setString(5,
              f.getDeployProfilesFlag());
          } else {
            savePs.setNull(5, Types.NULL);
          }

          savePs.setString(6,
            loginUser);
          savePs.setString(7,
            loginUser);
          savePs.addBatch();
        }

        // Runs all file inserts at once. A failure here skips the later statements and leads to
        // rollback.
        savePs.executeBatch();

        disableOldFilesPs = TmplDBUtils.getSQLPreparedStatement(conn,
          5);
        disableOldFilesPs.setString(1,
          loginUser);
        disableOldFilesPs.setString(2,
          sgObjCode);
        disableOldFilesPs.executeUpdate();

        // The header row links sgObjCode to the new group id and to this template's code.
        insertNewFilesHeaderPs = TmplDBUtils.getSQLPreparedStatement(conn,
          6);
        insertNewFilesHeaderPs.setString(1,
          sgObjCode);
        insertNewFilesHeaderPs.setString(2,
          fileUnionId);
        insertNewFilesHeaderPs.setString(3,
          this.tmplCode);
        insertNewFilesHeaderPs.setString(4,
          loginUser);
        insertNewFilesHeaderPs.setString(5,
          loginUser);
        insertNewFilesHeaderPs.executeUpdate();

        // updateSvcGenTmplCnt catches and logs its own exceptions. A null result for a bean with
        // an sgObjCode means the template configuration was not stored, so nothing is committed.
        if (tcb != null && tcb.isNeedUpdStore()) {
          // Passing conn keeps the configuration delete and inserts inside this transaction, so
          // the throw below undoes them together with the files.
          if (updateSvcGenTmplCnt(loginUser, conn, tcb) == null && tcb.getSgObjCode() != null) {
            throw new Exception("update/save service temple content failed!");
          }
        }

        // Auto-commit was switched off above, so this commit runs on every success path.
        if (!conn.getAutoCommit())
          conn.commit();

        rmb.setRtnCodeSuccess();
        rmb.setRtnValue1(fileUnionId);
        rmb.setRtnMsg("store files successed!");
      } catch (Exception e) {
        // Rollback errors are only printed, so the original failure still reaches the message.
        try { if (conn != null && !conn.getAutoCommit()) conn.rollback(); } catch (Exception re) { re.printStackTrace(); }
        rmb.setRtnCodeFailed();
        rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
      } finally {
        DSUtils.close(delOldUri);
        DSUtils.close(saveUriPs);
        DSUtils.close(savePs);
        DSUtils.close(disableOldFilesPs);
        DSUtils.close(insertNewFilesHeaderPs);
        DSUtils.close(conn);
      }
    }
    return rmb;
  }

  /**
   * Uses two queries: statement 4 finds the current vid for the object, and statement 3 lists the
   * files under that vid. Only the first vid row is used. Errors are printed and swallowed, so
   * callers get an empty or partly filled list, never null.
   */
  protected List<CodeFileBean> queryServCodeFiles(String sgObjCode) {
    Connection conn = null;
    PreparedStatement queryVidPs = null;
    ResultSet queryVidResult = null;
    PreparedStatement queryFilesPs = null;
    ResultSet queryFilesResult = null;
    List<CodeFileBean> fileList = new ArrayList<CodeFileBean>();
    try {
      conn = DSUtils.getDSGCDBConnect();
      queryVidPs = TmplDBUtils.getSQLPreparedStatement(conn,
        4);
      queryVidPs.setString(1,
        sgObjCode);
      queryVidResult = queryVidPs.executeQuery();
      if (queryVidResult.next()) {
        String vid = queryVidResult.getString("vid");
        // Side effect: writeCodeToFileSystem later reports this value. It is left unchanged when
        // no vid row exists.
        this.vid = vid;
        queryFilesPs = TmplDBUtils.getSQLPreparedStatement(conn,
          3);
        queryFilesPs.setString(1,
          vid);
        queryFilesResult = queryFilesPs.executeQuery();
        while (queryFilesResult.next()) {
          CodeFileBean cfb = new CodeFileBean();
          cfb.setFileNamePath(queryFilesResult.getString("file_name"));
          cfb.setFileSuffix(queryFilesResult.getString("file_suffix"));
          cfb.setFileContent(queryFilesResult.getString("file_content"));
          cfb.setDeployProfilesFlag(queryFilesResult.getString("dp_code"));
          fileList.add(cfb);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DSUtils.close(queryFilesResult);
      DSUtils.close(queryFilesPs);
      DSUtils.close(queryVidResult);
      DSUtils.close(queryVidPs);
      DSUtils.close(conn);
    }
    return fileList;
  }
  
  /**
   * Returns SVCGEN_ID from the first row of SVCGenDBUtils statement 4 for the object code. It
   * returns null when there is no row or when any error occurs, and the error is discarded.
   */
  protected String getSvcGenIdBySgObjCode(String sgObjCode){
      String svcGenId = null;
      Connection conn = null;
      PreparedStatement qPs = null;
      ResultSet qRs = null;
      try{
      conn = DSUtils.getDSGCDBConnect();
    qPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 4);
    qPs.setString(1,sgObjCode);
    qRs = qPs.executeQuery();
    if(qRs.next()){
       svcGenId = qRs.getString("SVCGEN_ID");
      }
      }catch(Exception e){
         svcGenId = null;
      }finally{
         DSUtils.close(qRs);
         DSUtils.close(qPs);
         DSUtils.close(conn);
        }
        return svcGenId;
    }
    
    /**
     * Returns SVCGEN_ID from the first row of SVCGenDBUtils statement 5 for a deploy profile code.
     * It returns null when there is no row or on any error, with nothing logged.
     */
    public static String getSvcGenIdByDeployProfiles(String profileCode){
      String svcGenId = null;
      Connection conn = null;
      PreparedStatement qPs = null;
      ResultSet qRs = null;
      try{
      conn = DSUtils.getDSGCDBConnect();
    qPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 5);
    qPs.setString(1,profileCode);
    qRs = qPs.executeQuery();
    if(qRs.next()){
       svcGenId = qRs.getString("SVCGEN_ID");
      }
      }catch(Exception e){
         svcGenId = null;
      }finally{
         DSUtils.close(qRs);
         DSUtils.close(qPs);
         DSUtils.close(conn);
        }
        return svcGenId;
    }
  
  /**
   * Reads dlp_cust for a deploy profile through statement 3 of OsbSVCTemplDBUtils and decodes it
   * from Base64 into UTF-8 text. Null or empty values are returned undecoded. A query or decoding
   * error yields null.
   */
  protected  String getSvcCustomizationByDeployProfiles(String profileCode){
      String dplCust = null;
      Connection conn = null;
      PreparedStatement qPs = null;
      ResultSet qRs = null;
      try{
        conn = DSUtils.getDSGCDBConnect();
        qPs = OsbSVCTemplDBUtils.getSQLPreparedStatement(conn, 3);
        qPs.setString(1,profileCode);
        qRs = qPs.executeQuery();
        if(qRs.next()){
           dplCust = qRs.getString("dlp_cust");
          }
          if(dplCust != null && dplCust.length() > 0){
            dplCust =new String(new BASE64Decoder().decodeBuffer(dplCust),Charset.forName("UTF-8"));
          }
      }catch(Exception e){
         dplCust = null;
      }finally{
         DSUtils.close(qRs);
         DSUtils.close(qPs);
         DSUtils.close(conn);
        }
        return dplCust;
    }
  
  /**
   * Loads a classpath resource relative to the runtime subclass's package (a leading slash makes
   * it absolute) as text in the platform default charset. A blank path returns null without a
   * lookup, and read errors are printed and give null.
   */
  protected String getTmplFileContent(String filePath){
    String fileContent = null;
    if(filePath!=null&&filePath.trim().length()>0){
    try {
      fileContent = IOUtils.toString(this.getClass().getResourceAsStream(filePath));
    } catch (IOException e) {
      e.printStackTrace();
    }
    }
    return fileContent;
  }
  
    /**
     * 根据指定的sgObjCode，修改对应的模板记录内容
     */
    public static String updateSvcGenTmplCnt(String loginUser,Connection conn,TmplCntBean tmpl) {
        // Replaces the object's non-profile configuration. It deletes the 'N' rows and their
        // headers, inserts the bean as a new 'N' row, then updates or creates the object row. With
        // a null conn it opens its own connection and closes it afterwards; otherwise it never
        // commits, so the caller decides. Errors are logged and give null, as does a bean without
        // sgObjCode. Returns the new DEVE_ID.
        String newDeveId = null;
        Connection localConn = null;
        boolean newConn = false; 
        try{
            if (conn == null) {
                localConn = DSUtils.getDSGCDBConnect();
                newConn  = true;
            }else{
              localConn = conn;
            } 
            deleteSvcGenTmplCfgBySgObjCode(localConn,tmpl.getSgObjCode());
            // Marks the bean itself as non-profile. This changes the caller's object, and the row
            // lands among the 'N' rows that the next call deletes.
            tmpl.setIsProfile("N");
            newDeveId = insertSvcGenTmplCfg(loginUser,localConn,tmpl);
            insertOrUpdSvcGenObj(loginUser, localConn, tmpl);
        }catch(Exception e){
           DSGCLogger.error("DSGC_SVCGEN",e,"update/save service temple content failed!");
        }finally{
          if(newConn){
             DSUtils.close(localConn);
          }
        }
        return newDeveId;
    }
    
    /**
     * Upserts by obj_code: tries an update first and inserts only when no row matched. The update
     * bumps OBJECT_VERSION_NUMBER and keeps the existing name, description and system code when
     * the bean's value is null, but it always overwrites obj_type. Does nothing for a null bean or
     * a null sgObjCode. SQL errors propagate to the caller.
     */
    public static void insertOrUpdSvcGenObj(String loginUser,Connection conn,TmplCntBean tmpl) throws Exception {
      PreparedStatement updPs = null;
      PreparedStatement insertPs = null;
      try{
        if(tmpl != null && tmpl.getSgObjCode()!=null){
          updPs = conn.prepareStatement("update dsgc_svcgen_obj\n" + 
          "   set last_updated_by       = ?,\n" + 
          "       OBJECT_VERSION_NUMBER = OBJECT_VERSION_NUMBER + 1,\n" + 
          "       last_update_date      = sysdate,\n" +
          "       obj_type = ?,\n"+
          "       obj_name = nvl(?,obj_name),\n"+
          "       obj_desc = nvl(?,obj_desc),\n"+
          "       sys_code = nvl(?,sys_code)\n"+
          " where obj_code = ?");
          updPs.setString(1,loginUser);
          updPs.setString(2,getSvcGenObjTypeByTmplFlag(tmpl.getTmplCodeFlag()));
          updPs.setString(3,tmpl.getServNameCode());
          updPs.setString(4,tmpl.getSgObjDesc());
          updPs.setString(5,tmpl.getSysCode());
          updPs.setString(6,tmpl.getSgObjCode());
          int updRow = updPs.executeUpdate();
          // No existing row, so one is created: enabled, at version 1, with a new random OBJ_ID.
          // SERV_NO and the five text attributes start as NULL.
          if(updRow == 0){
             insertPs = conn.prepareStatement("insert into dsgc_svcgen_obj\n" + 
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
             "   TEXT_ATTR5,\n"+
             "   SYS_CODE)\n" + 
             "values\n" + 
             "  (1, ?, sysdate, ?, sysdate,'Y', ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ");
             insertPs.setString(1,loginUser);
             insertPs.setString(2,loginUser);
             insertPs.setString(3,UUID.randomUUID().toString());
             insertPs.setString(4,getSvcGenObjTypeByTmplFlag(tmpl.getTmplCodeFlag()));
             insertPs.setString(5,tmpl.getSgObjCode());
             insertPs.setString(6,tmpl.getServNameCode());
             insertPs.setString(7,tmpl.getSgObjDesc());
             insertPs.setNull(8,Types.NULL);
             insertPs.setNull(9,Types.NULL);
             insertPs.setNull(10,Types.NULL);
             insertPs.setNull(11,Types.NULL);
             insertPs.setNull(12,Types.NULL);
             insertPs.setNull(13,Types.NULL);
             insertPs.setString(14,tmpl.getSysCode());
             insertPs.executeUpdate();
          }
        }
      }finally{
        DSUtils.close(updPs);
        DSUtils.close(insertPs);
      }
    }
    
    /**
     * Maps the numeric template flag to an object type by range: 0 to 50 gives SVC, 51 to 70 gives
     * SA, 71 to 100 gives TMPL, and anything else, including negatives, gives MISC. For example,
     * 50 gives SVC, 60 gives SA and 101 gives MISC.
     */
    public static String getSvcGenObjTypeByTmplFlag(int tmplCodeFlag){
      if(tmplCodeFlag >= 0 && tmplCodeFlag <= 50){
          return "SVC";
        }else if(tmplCodeFlag > 50 && tmplCodeFlag <= 70){
          return "SA";
        }else if(tmplCodeFlag > 70 && tmplCodeFlag <= 100){
          return "TMPL";
        }else{
          return "MISC";
        }
    }
    
    /**
     * Inserts one configuration row under a new random DEVE_ID, plus one header row per entry of
     * obHeaders, all linked by that id, and returns the id. Returns null and writes nothing when
     * the bean or its sgObjCode is null. IS_PROFILE is taken from the bean unchanged, and nothing
     * is committed.
     */
    public static String insertSvcGenTmplCfg(String loginUser,Connection conn,TmplCntBean tmpl) throws Exception {
      String deveId = null;
      PreparedStatement insertCfgPs = null;
      PreparedStatement insertOBPs = null;
      try{
        if(tmpl != null && tmpl.getSgObjCode()!=null){
          deveId = UUID.randomUUID().toString();
          // There are 24 placeholders, then the creation date, one more placeholder, the update
          // date and version 1. Parameters 24 and 25 therefore both receive the user.
          insertCfgPs = conn.prepareStatement("insert into dsgc_svcgen_tmpl(\n"+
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
          "OBJECT_VERSION_NUMBER" + 
          ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,sysdate,?,sysdate,1)");
          insertCfgPs.setString(1,deveId);
          insertCfgPs.setString(2,tmpl.getSgObjCode());
          insertCfgPs.setInt(3,tmpl.getTmplCodeFlag());
          insertCfgPs.setString(4,tmpl.getProjDir());
          insertCfgPs.setString(5,tmpl.getServDir());
          insertCfgPs.setString(6,tmpl.getWsdlName());
          insertCfgPs.setString(7,tmpl.getSltPort());
          insertCfgPs.setString(8,tmpl.getBsName());
          insertCfgPs.setString(9,tmpl.getBsURI());
          insertCfgPs.setString(10,tmpl.getPsName());
          insertCfgPs.setString(11,tmpl.getPsUri());
          insertCfgPs.setString(12,tmpl.getBsUserName());
          insertCfgPs.setString(13,tmpl.getBsPasswd());
          insertCfgPs.setString(14,tmpl.getTextAttr1());
          insertCfgPs.setString(15,tmpl.getTextAttr2());
          insertCfgPs.setString(16,tmpl.getTextAttr3());
          insertCfgPs.setString(17,tmpl.getPlName());
          insertCfgPs.setString(18,tmpl.getIsProfile());
          insertCfgPs.setString(19,tmpl.getProvider());
          insertCfgPs.setString(20,tmpl.getPsName1());
          insertCfgPs.setString(21,tmpl.getPsUri1());
          insertCfgPs.setString(22,tmpl.getServNameCode());
          insertCfgPs.setString(23,tmpl.getSaCode());
          insertCfgPs.setString(24,loginUser);
          insertCfgPs.setString(25,loginUser);
          insertCfgPs.executeUpdate();
          
          // Headers are skipped for a null or empty map. Each entry gets its own POP_ID and is
          // added to one batch execution.
          if(tmpl.getObHeaders() != null && !tmpl.getObHeaders().isEmpty()){
            insertOBPs =conn.prepareStatement("insert into dsgc_svcgen_ob_httphds(\n" +
            "POP_ID,\n" + 
            "DEVE_ID,\n" + 
            "POP_NAME,\n" + 
            "POP_VALUE,\n" + 
            "TEXT_ATTRIBUTE1,\n" + 
            "TEXT_ATTRIBUTE2,\n" + 
            "TEXT_ATTRIBUTE3,\n" + 
            "OBJECT_VERSION_NUMBER,\n"+
            "CREATED_BY,\n" + 
            "CREATION_DATE,\n" + 
            "LAST_UPDATED_BY,\n" + 
            "LAST_UPDATE_DATE) values(?,?,?,?,?,?,?,1,?,sysdate,?,sysdate)");
            Iterator<String> keyIter = tmpl.getObHeaders().keySet().iterator();
            while(keyIter.hasNext()){
              String key = keyIter.next();
              String value = tmpl.getObHeaders().get(key);
              insertOBPs.setString(1,UUID.randomUUID().toString());
              insertOBPs.setString(2,deveId);
              insertOBPs.setString(3,key);
              insertOBPs.setString(4,value);
              insertOBPs.setNull(5,Types.NULL);
              insertOBPs.setNull(6,Types.NULL);
              insertOBPs.setNull(7,Types.NULL);
              insertOBPs.setString(8,loginUser);
              insertOBPs.setString(9,loginUser);
              insertOBPs.addBatch();
            }
            insertOBPs.executeBatch();
          }
        }
      }finally{
        DSUtils.close(insertCfgPs);
        DSUtils.close(insertOBPs);
      }
      return deveId;
    }
    
    /**
     * Deletes the 'N' configuration rows of the object. Header rows go first because they are
     * found through a subquery on those configuration rows; reversing the order would leave the
     * headers unmatched. Profile rows ('Y') are untouched.
     */
    public static void deleteSvcGenTmplCfgBySgObjCode(Connection conn,String sgObjCode) throws Exception {
      PreparedStatement delOBHd = null;
      PreparedStatement delTmplCfg = null;
      try{
        delOBHd = conn.prepareStatement("delete from dsgc_svcgen_ob_httphds where deve_id in(select t.deve_id from dsgc_svcgen_tmpl t where t.serv_no = ? and t.is_profile = ? )");
        delOBHd.setString(1, sgObjCode);
        delOBHd.setString(2,"N");
        delOBHd.executeUpdate();
        
        delTmplCfg = conn.prepareStatement("delete from dsgc_svcgen_tmpl where serv_no = ? and is_profile = ?");
        delTmplCfg.setString(1, sgObjCode);
        delTmplCfg.setString(2,"N");
        delTmplCfg.executeUpdate();
      }finally{
         DSUtils.close(delOBHd);
         DSUtils.close(delTmplCfg);
      }
    }
    
    /**
     * Writes one generation log row, stamped with the database date, on the caller's connection
     * without committing. Errors are printed and not rethrown.
     */
    public static void logSvcGenServConfigLog(Connection conn,String logId,String sgObjCode,int tmplCodeFlag,String deveId,String userCode) {
      PreparedStatement logPs = null;
      try{
        
        logPs = conn.prepareStatement("insert into  DSGC_SVCGEN_GEN_LOG(log_id,serv_no,Tmpl_Flag,deve_id,User_Code,Gen_Date) values(?,?,?,?,?,sysdate) ");
        logPs.setString(1, logId);
        logPs.setString(2,sgObjCode);
        logPs.setInt(3, tmplCodeFlag);
        logPs.setString(4,deveId);
        logPs.setString(5,userCode);
        logPs.executeUpdate();
      }catch(Exception e){
         e.printStackTrace();
      }finally{
         DSUtils.close(logPs);
      }
    }
    
    /**
     * 根据servNo获取模板信息，模板配置可能会存在多条Profiles
     */
    public static TmplCntBean getSvcGenTmplCntBySgObjCode(Connection conn, String sgObjCode) {
        // Only non-profile rows are read. When several match, whichever the database returns first
        // wins, since the query has no ordering. Returns null when none match or the read fails.
        List<TmplCntBean> lst = getSvcGenTmplCnt(conn, sgObjCode, "N");
        if (lst != null && lst.size() > 0) {
            return lst.get(0);
        }
        return null;
    }

    /**
     * Reads the deploy profile ('Y') rows of the object.
     */
    public static List<TmplCntBean> getServDeployProfileValueList(Connection conn, String sgObjCode) {
        // Returns an empty list when no such rows exist or when the read fails.
        return getSvcGenTmplCnt(conn, sgObjCode, "Y");
    }
    
    /**
     * Loads one configuration row by DEVE_ID, joined to its object row, which supplies SYS_CODE
     * and OBJ_DESC; a row without a matching object is not found. Headers are read over a separate
     * connection opened by loadSvcGenObHeadersCfgParams, not over conn. Errors are logged and give
     * null.
     */
    public static TmplCntBean getSvcGenTmplCnt(Connection conn,String deveId){
      Connection localConn = null;
      PreparedStatement ps = null;
      ResultSet res = null;
      boolean newConn = false;
      TmplCntBean tmpl = null;
      try{
        if(conn != null){
          localConn = conn;
        }else{
          localConn = DSUtils.getDSGCDBConnect();
          newConn = true;
        }
        ps = localConn.prepareStatement("select t.*,o.sys_code,o.obj_desc from dsgc_svcgen_tmpl t,dsgc_svcgen_obj o where t.serv_no = o.obj_code and t.deve_id = ?");
        ps.setString(1, deveId);
        res = ps.executeQuery();
        if (res.next()) {
          tmpl = covertResultToObject(res);
          tmpl.setObHeaders(loadSvcGenObHeadersCfgParams(tmpl.getDeveId()));
        }
        
      }catch(Exception e){
         DSGCLogger.error("DSGC_SVCGEN", e,"load service temple content failed! the query params is deveId:"+deveId);
      }finally{
         DSUtils.close(res);
         DSUtils.close(ps);
         if(newConn){
            DSUtils.close(localConn);
         }
      }
      return tmpl;
    }
    
    /**
     * Runs the same join, filtered by object code and IS_PROFILE. Each row gets its headers
     * through one extra query per row. Errors are logged, and whatever was read so far is
     * returned.
     */
    private static  List<TmplCntBean> getSvcGenTmplCnt(Connection conn,String sgObjCode,String isProfile){
      Connection localConn = null;
      PreparedStatement ps = null;
      ResultSet res = null;
      boolean newConn = false;
      List<TmplCntBean> lst = new ArrayList<TmplCntBean>();
      try{
        if(conn != null){
          localConn = conn;
        }else{
          localConn = DSUtils.getDSGCDBConnect();
          newConn = true;
        }
        ps = localConn.prepareStatement("select t.*,o.sys_code,o.obj_desc from dsgc_svcgen_tmpl t,dsgc_svcgen_obj o where t.serv_no = o.obj_code and t.serv_no = ? and t.is_profile = ?");
        ps.setString(1, sgObjCode);
        ps.setString(2, isProfile);
        res = ps.executeQuery();
        while(res.next()){
          TmplCntBean tmpl = covertResultToObject(res);
          tmpl.setObHeaders(loadSvcGenObHeadersCfgParams(tmpl.getDeveId()));
          lst.add(tmpl);
        }
        
      }catch(Exception e){
         DSGCLogger.error("DSGC_SVCGEN", e,"load service temple content failed! the query params is sgObjCode:"+sgObjCode+",isprofile:"+isProfile);
      }finally{
         DSUtils.close(res);
         DSUtils.close(ps);
         if(newConn){
            DSUtils.close(localConn);
         }
      }
      return lst;
    }
    
    /**
     * Maps the current row, so the caller must already have advanced it with next(). A NULL FLAG
     * reads as 0, which getSvcGenObjTypeByTmplFlag treats as SVC.
     */
    private static TmplCntBean covertResultToObject(ResultSet res) throws Exception{
      TmplCntBean tmpl = new TmplCntBean();
      tmpl.setDeveId(res.getString("DEVE_ID"));
      tmpl.setSgObjCode(res.getString("SERV_NO"));
      tmpl.setTmplCodeFlag(res.getInt("FLAG"));
      tmpl.setProjDir(res.getString("PROJECT_DIRE"));
      tmpl.setServDir(res.getString("INTERFACE_DIRE"));
      tmpl.setWsdlName(res.getString("WSDL_NAME"));
      tmpl.setSltPort(res.getString("PORT"));
      tmpl.setBsName(res.getString("BUSI_SERV_NAME"));
      tmpl.setBsURI(res.getString("BUSI_SERV_URI"));
      tmpl.setBsUserName(res.getString("VISIT_USER_NAME"));
      tmpl.setBsPasswd(res.getString("VISIT_USER_PSWD"));
      tmpl.setPsName(res.getString("PROXY_SERV_NAME"));
      tmpl.setPsUri(res.getString("PROXY_SERV_URI"));
      tmpl.setPsName1(res.getString("PROXY_SERV_NAME1"));
      tmpl.setPsUri1(res.getString("PROXY_SERV_URI1"));
      tmpl.setPlName(res.getString("PIPE_NAME"));
      tmpl.setIsProfile(res.getString("IS_PROFILE"));
      tmpl.setProvider(res.getString("PROVIDER"));
      tmpl.setTextAttr1(res.getString("TEXT_ATTRIBUTE1"));
      tmpl.setTextAttr2(res.getString("TEXT_ATTRIBUTE2"));
      tmpl.setTextAttr3(res.getString("TEXT_ATTRIBUTE3"));
      tmpl.setServNameCode(res.getString("SERV_CODE_NAME"));
      tmpl.setSaCode(res.getString("SA_CODE"));
      tmpl.setSysCode(res.getString("SYS_CODE"));
      tmpl.setSgObjDesc(res.getString("OBJ_DESC"));
      return tmpl;
    }
  
  /**
   * Reads the HTTP header name/value pairs stored for a DEVE_ID into a HashMap. A repeated name
   * keeps only the last value read, and row order is not kept. Opens and closes its own connection
   * when dsgcConn is null. Errors are logged and return the map as filled so far, which may be
   * empty.
   */
  public static Map<String, String> loadSvcGenObHeadersCfgParams(Connection dsgcConn,String svcGenId) {
      Connection localConn = null;
      PreparedStatement headerPs = null;
      ResultSet headerRs = null;
      Map<String, String> obHttpHeaderMap = new HashMap<String, String>();
      boolean newConn = false;
      try {
          localConn = dsgcConn;
          if (localConn == null) {
              localConn = DSUtils.getDSGCDBConnect();
              newConn = true;
          }
          headerPs =
      localConn.prepareStatement("select POP_NAME HEADER_NAME,POP_VALUE HEADER_VALUE from DSGC_SVCGEN_OB_HTTPHDS where DEVE_ID = ?");

          headerPs.setString(1, svcGenId);
          headerRs = headerPs.executeQuery();
          while (headerRs.next()) {
              obHttpHeaderMap.put(headerRs.getString("HEADER_NAME"),
                                  headerRs.getString("HEADER_VALUE"));
          }

      } catch (Exception e) {
          DSGCLogger.error("DSGC_SVCGEN", e,
                           "load service temple http headers failed! the query params is deveid:" +
                           svcGenId);
      } finally {
          DSUtils.close(headerRs);
          DSUtils.close(headerPs);
          if (newConn) {
              DSUtils.close(localConn);
          }
      }
      return obHttpHeaderMap;
  }
  
  /**
   * Always works over a connection of its own.
   */
  public static Map<String, String> loadSvcGenObHeadersCfgParams(String svcGenId) {
      return loadSvcGenObHeadersCfgParams(null,svcGenId);
  }
  
  /**
   * Returns serv_no of an enabled object with this code. It returns null when there is none, when
   * the column is NULL, or on error, which is logged as a warning.
   */
  public static String getBindingServNoBySgObjCode(String sgObjCode){
     String servNo = null;
     Connection conn = null;
     PreparedStatement ps = null;
     ResultSet res = null;
     try{
     conn = DSUtils.getDSGCDBConnect();
     ps = conn.prepareStatement("select serv_no from dsgc_svcgen_obj where OBJ_CODE = ? and IS_ENABLE = 'Y' ");
     ps.setString(1, sgObjCode);
     res = ps.executeQuery();
     if(res.next()){
       servNo = res.getString("serv_no");
      }
    }catch(Exception e){
        DSGCLogger.warning("DSGC_SVCGEN",e,"get serv_no failed with sgObjCode:"+sgObjCode);
    }finally{
       DSUtils.close(res);
       DSUtils.close(ps);
       DSUtils.close(conn);
      }
      return servNo;
  }
  
  /**
   * Manual run: finds an id by deploy profile code, loads that configuration, builds an
   * IDEServCodeTmpl, reads the files of one object and applies the profile edit. The results are
   * neither printed nor kept.
   */
  public static void main(String[] args){
     String deveId = getSvcGenIdByDeployProfiles("ac7ee6d9-8fe5-47a7-85e2-12c4fbdf6cf9");
     TmplCntBean tcb = getSvcGenTmplCnt(null,deveId);
     SVCTemplate templ = new IDEServCodeTmpl(tcb); 
     List<CodeFileBean> codeFileList = templ.queryServCodeFiles("10141");
     templ.editByDeployProfiles(codeFileList, "ac7ee6d9-8fe5-47a7-85e2-12c4fbdf6cf9");
  }
}
