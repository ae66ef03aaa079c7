/*
 * Base for service code generators: a subclass builds code files from template parameters, and
 * this class stores them, reads them back and writes them to disk. Generation runs generateCode,
 * then the subclass fills a CodeFileBean list, then storeServCodeFileList saves the files, a
 * header row, the template parameters and the service URIs in one transaction. Export runs
 * queryServCodeFiles, which also records the current vid on the instance, then the subclass's
 * editByDeployProfiles, then a write under the target directory. Static helpers read and replace
 * template rows flagged is_profile N or Y, their outbound HTTP headers and the service object row;
 * several open their own connection when given null.
 */
package com.minedex.dsgc.svcgen.tmpl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.sql.SQLLoader;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.ServUriBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.IDEServCodeTmpl;
import com.minedex.dsgc.svcgen.utils.OsbSVCTemplDBUtils;
import com.minedex.dsgc.svcgen.utils.SVCGenDBUtils;
import com.minedex.dsgc.svcgen.utils.TmplDBUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class SVCTemplate {
	
    public static final String separator="/";

	/**
	 * Template code stored in the file-set header row that storeServCodeFileList writes.
	 */
	protected String tmplCode = null;
	
	/**
	 * Null until queryServCodeFiles finds a version row; writeCodeToFileSystem returns it as
	 * rtnValue1, so it only holds a value after a query on this instance.
	 */
	protected String vid = null;
	
	/**
	 * Template parameters used when storing: they are re-saved when isNeedUpdStore is true, and
	 * their sgObjCode keys the URI rows rebuilt in updSvcObjUriInfo.
	 */
	protected TmplCntBean tcb = null;
	

	public SVCTemplate(String tmplCode,TmplCntBean tcb) {
		this.tmplCode = tmplCode;
		this.tcb = tcb;
	}
	
	/**
	 * Lets the subclass fill a fresh list, then persists it only if generation succeeded and
	 * produced at least one file. If generation succeeds with an empty list, the subclass's result
	 * is returned unchanged and nothing is stored. On a successful store the store message is
	 * replaced by the generation message.
	 */
	public RtnMsgBean generateCode(String loginUser,String sgObjCode,Map<String, Object> paramMap) throws Exception {
		List<CodeFileBean> generatedFileList = new ArrayList<CodeFileBean>();
		RtnMsgBean rmb=generateCode(generatedFileList,sgObjCode,paramMap);
		if(rmb.getRtnCodeIsSuccess() && generatedFileList.size()>0) {
			rmb = storeServCodeFileList(generatedFileList,loginUser,sgObjCode);
			if(rmb.getRtnCodeIsSuccess())
				rmb.setRtnMsg("generate code successed!");
		}
		return rmb;
	}

	public RtnMsgBean writeCodeToFileSystem(String sgObjCode,String deployProfiles,String destDir) throws Exception {
		// Must run before the private overload, because it sets this.vid, which that overload
		// returns. Database errors are swallowed there and give an empty list, which ends as the
		// "get 0 files!" failure.
		List<CodeFileBean> codeFileList = queryServCodeFiles(sgObjCode);
		
		//处理部署实体
		RtnMsgBean rmb = editByDeployProfiles(codeFileList,deployProfiles);
		if(rmb.getRtnCodeIsSuccess()) {
			//写入文件至文件系统
			rmb = writeCodeToFileSystem(codeFileList,destDir);
		}
        return rmb;
	}
	
	/**
	 * Checks run in order, so a missing directory is reported before an empty list. Each file goes
	 * to destDir joined with its stored relative path as UTF-8, replacing any existing file;
	 * commons-io creates missing parent folders. An IOException part way leaves earlier files on
	 * disk and propagates instead of returning a failure bean.
	 */
	private RtnMsgBean writeCodeToFileSystem(List<CodeFileBean> codeFileList,String destDir) throws Exception {
		RtnMsgBean rmb=new RtnMsgBean();
		if(destDir ==null || destDir.length()==0) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg("the dest dir is null!");
		}else if(codeFileList.size()==0){
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg("get 0 files!");
		}else {
			destDir=DFileUtils.replaceFileSeparator(destDir);
			Iterator<CodeFileBean> iters = codeFileList.iterator();
	        List<String> writedFileList=new ArrayList<String>(); 
			while(iters.hasNext()) {
				CodeFileBean cfb = iters.next();
				File destFile=new File(destDir,cfb.getFileNamePath());
				FileUtils.writeStringToFile(destFile, cfb.getFileContent(), "UTF-8");
				// The list of written relative paths is returned as rtnList1 so callers can report
				// what was exported.
				writedFileList.add(cfb.getFileNamePath());
			}
			rmb.setRtnCodeSuccess();
			rmb.setRtnMsg("write file sucess!");
			rmb.setRtnList1(writedFileList);
			rmb.setRtnValue1(this.vid);
		}
		return rmb;
	}
	
	/**
	 * Writes into a fresh timestamped work directory and maps each relative path to its absolute
	 * location, e.g. "a/b.xml" to "<DSGC_HOME>/tmp/svcgen/DSGC_12345/a/b.xml". A null list gives
	 * an empty map without choosing a directory. Two files with the same relative path keep only
	 * the last entry.
	 */
	public Map<String,String> writeCodeFileToTmpDir(List<CodeFileBean> codeFileList) throws Exception {
		Map<String,String> res = new HashMap<String, String>();
		if(codeFileList!=null) {
			String destDir = getSvcGenWorkDir(); 
			destDir=DFileUtils.replaceFileSeparator(destDir);
			Iterator<CodeFileBean> iters = codeFileList.iterator();
			while(iters.hasNext()) {
				CodeFileBean cfb = iters.next();
				File destFile=new File(destDir,cfb.getFileNamePath());
				FileUtils.writeStringToFile(destFile, cfb.getFileContent(), "UTF-8");
				res.put(cfb.getFileNamePath(), destFile.getAbsolutePath());
			}
		}
		return res;
	}
	
	/**
	 * Same writing as writeCodeFileToTmpDir but returns the directory itself. An empty list still
	 * returns a path, although nothing was created there; a null list returns null.
	 */
	public String writeCodeFileToTmpDirRtnDir(List<CodeFileBean> codeFileList) throws Exception {
		if(codeFileList!=null) {
			String destDir = getSvcGenWorkDir(); 
			destDir=DFileUtils.replaceFileSeparator(destDir);
			Iterator<CodeFileBean> iters = codeFileList.iterator();
			while(iters.hasNext()) {
				CodeFileBean cfb = iters.next();
				File destFile=new File(destDir,cfb.getFileNamePath());
				FileUtils.writeStringToFile(destFile, cfb.getFileContent(), "UTF-8");
			}
			return destDir;
		}else {
			return null;
		}
	}
	
	/**
	 * Contract used by generateCode: add the produced files to fileList and report success or
	 * failure in the returned bean.
	 */
	public abstract RtnMsgBean generateCode(List<CodeFileBean> fileList,String sgObjCode,Map<String, Object> paramMap);
	
	protected abstract RtnMsgBean editByDeployProfiles(List<CodeFileBean> codeFileList,String deployProfiles);
	
	public abstract RtnMsgBean generateCustomization(String customization);
	
	/**
	 * Called both while storing, inside the store transaction, and by resolveServIBUriList on
	 * files read back, so it must work from the file list alone.
	 */
	protected abstract List<ServUriBean> generateServIBUriList(List<CodeFileBean> fileList) throws Exception;
	
	public abstract String getRootWSDLFilePath(String sgObjCode) throws Exception;
	
	/**
	 * Derives URIs from the latest stored file set of the object rather than from a new
	 * generation. An empty file set is still passed on to the subclass.
	 */
	public List<ServUriBean> resolveServIBUriList(String sgObjCode) throws Exception{
		List<CodeFileBean> files = queryServCodeFiles(sgObjCode);
		if(files!=null) {
			return generateServIBUriList(files);
		}else {
			return null;
		}
	}
	
	/**
	 * A new UUID groups this file set; the same value goes in every file row, in the header row,
	 * and is returned as rtnValue1. All rows share one timestamp. Any exception rolls back the
	 * whole transaction and returns the stack-trace text as the message.
	 */
	private RtnMsgBean storeServCodeFileList(List<CodeFileBean> fileList,String loginUser,String sgObjCode) {
		RtnMsgBean rmb = new RtnMsgBean();
		String fileUnionId = UUID.randomUUID().toString();
		if(fileList==null || fileList.size()==0) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg("no files generated!");
		}else {
			Iterator<CodeFileBean> iters = fileList.iterator();
			Connection conn=null;
			PreparedStatement savePs = null;
			PreparedStatement disableOldFilesPs=null;
			PreparedStatement insertNewFilesHeaderPs = null;

			try {
				Timestamp curDate = new Timestamp(System.currentTimeMillis());
				conn = DSUtils.getDSGCDBConnect();
				// Auto-commit is off so the file rows, header, template parameters and URIs commit
				// or roll back together.
				conn.setAutoCommit(false);
				savePs = TmplDBUtils.getSQLPreparedStatement(conn, 2);
				while(iters.hasNext()) {
					CodeFileBean f = iters.next();
					System.out.println(f.getFileNamePath());
					savePs.setString(1, fileUnionId);
					savePs.setString(2, f.getFileNamePath());
					// Empty or null suffixes and deploy-profile flags are stored as SQL NULL, not
					// as empty strings.
					if(f.getFileSuffix()!=null && f.getFileSuffix().length()>0)savePs.setString(3, f.getFileSuffix());
					else savePs.setNull(3, Types.NULL);
					savePs.setString(4, f.getFileContent());
					if(f.getDeployProfilesFlag()!=null && f.getDeployProfilesFlag().length()>0)savePs.setString(5, f.getDeployProfilesFlag());
					else savePs.setNull(5, Types.NULL);
					savePs.setString(6, loginUser);
					savePs.setTimestamp(7, curDate);
					savePs.setString(8, loginUser);
					savePs.setTimestamp(9, curDate);
					savePs.addBatch();
				}
				// The nine values bound per file are sent in one batch before the statements keyed
				// by object code run.
				savePs.executeBatch();
				
				// Statement 5 is bound with user, time and object code and runs before the new
				// header row is inserted, so it cannot touch that row.
				disableOldFilesPs = TmplDBUtils.getSQLPreparedStatement(conn, 5);
				disableOldFilesPs.setString(1, loginUser);
				disableOldFilesPs.setTimestamp(2, curDate);
				disableOldFilesPs.setString(3, sgObjCode);
				disableOldFilesPs.executeUpdate();
				
				insertNewFilesHeaderPs = TmplDBUtils.getSQLPreparedStatement(conn, 6);
				insertNewFilesHeaderPs.setString(1, sgObjCode);
				insertNewFilesHeaderPs.setString(2, fileUnionId);
				insertNewFilesHeaderPs.setString(3, tmplCode);
				insertNewFilesHeaderPs.setString(4, loginUser);
				insertNewFilesHeaderPs.setTimestamp(5, curDate);
				insertNewFilesHeaderPs.setString(6, loginUser);
				insertNewFilesHeaderPs.setTimestamp(7, curDate);
				insertNewFilesHeaderPs.executeUpdate();
				
				//更新生成参数
				if(tcb!=null && tcb.isNeedUpdStore()) {
					// Passing conn makes the template update part of this transaction; its errors
					// are rethrown as RuntimeException and reach the rollback below.
					SVCTemplate.updateSvcGenTmplCnt(loginUser,conn, tcb);
				}
				
				//更新服务参数
				updSvcObjUriInfo(conn,fileList,loginUser);
				

				if(!conn.getAutoCommit())conn.commit();
				rmb.setRtnCodeSuccess();
				rmb.setRtnValue1(fileUnionId);
				rmb.setRtnMsg("store files successed!");
			}catch (Exception e) {
				try { if(conn!=null && !conn.getAutoCommit())conn.rollback(); } catch (Exception re) { re.printStackTrace(); }
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			}finally{
				DSUtils.close(savePs);
				DSUtils.close(disableOldFilesPs);
				DSUtils.close(insertNewFilesHeaderPs);
				DSUtils.close(conn);
			}
		}
		return rmb;
	}
	
	/*
	 * 重新生成服务的URI信息
	 */
	private void updSvcObjUriInfo(Connection conn,List<CodeFileBean> fileList,String loginUser) throws Exception {
		Connection localConn=null;
		boolean newConn = false;
		PreparedStatement delUriPs = null;
		PreparedStatement insertUriPs = null;
		try {
			if(conn == null) {
				localConn = DSUtils.getDSGCDBConnect();
				newConn=true;
			}else {
				localConn=conn;
			}
			delUriPs=TmplDBUtils.getSQLPreparedStatement(localConn, 9);
			// Rows are keyed by the object code held in tcb, not by a method argument.
			delUriPs.setString(1, tcb.getSgObjCode());
			delUriPs.executeUpdate();
			
			List<ServUriBean> uriList=generateServIBUriList(fileList);
			if(uriList!=null && uriList.size()>0) {
				insertUriPs=TmplDBUtils.getSQLPreparedStatement(localConn, 10);
				Iterator<ServUriBean> uriIter = uriList.iterator();
				while(uriIter.hasNext()) {
					ServUriBean uri = uriIter.next();
					insertUriPs.setString(1,tcb.getSgObjCode());
					insertUriPs.setString(2, uri.getIbUri());
					insertUriPs.setString(3, uri.getSoapOper());
					insertUriPs.setString(4, uri.getUriType());
					insertUriPs.setString(5, uri.getTransportType());
					insertUriPs.setString(6, uri.getHttpMethod());
					insertUriPs.setString(7, loginUser);
					insertUriPs.setString(8, loginUser);
					insertUriPs.addBatch();
				}
				insertUriPs.executeBatch();
			}
		}  finally {
			DSUtils.close(delUriPs);
			DSUtils.close(insertUriPs);
			if(newConn)DSUtils.close(localConn);
		}
	}

	/**
	 * Statement 4 gives the version id of the object; only the first row is used, and this.vid is
	 * set from it. Statement 3 then loads every file of that version. With no version row, or on
	 * any error, which is only printed, the result is an empty list and never null.
	 */
	protected List<CodeFileBean> queryServCodeFiles(String sgObjCode) {
		Connection conn = null;
		PreparedStatement queryVidPs = null;
		ResultSet queryVidResult = null;
		PreparedStatement queryFilesPs = null;
		ResultSet queryFilesResult = null;
		List<CodeFileBean> fileList=new ArrayList<CodeFileBean>();
		try {
			conn = DSUtils.getDSGCDBConnect();
			queryVidPs = TmplDBUtils.getSQLPreparedStatement(conn, 4);
			queryVidPs.setString(1, sgObjCode);
			queryVidResult = queryVidPs.executeQuery();
			if(queryVidResult.next()) {
				String vid = queryVidResult.getString("vid");
				this.vid = vid;
				queryFilesPs = TmplDBUtils.getSQLPreparedStatement(conn, 3);
				queryFilesPs.setString(1, vid);
				queryFilesResult = queryFilesPs.executeQuery();
				while(queryFilesResult.next()) {
					CodeFileBean cfb=new CodeFileBean();
					cfb.setFileNamePath(queryFilesResult.getString("file_name"));
					cfb.setFileSuffix(queryFilesResult.getString("file_suffix"));
					cfb.setFileContent(queryFilesResult.getString("file_content"));
					cfb.setDeployProfilesFlag(queryFilesResult.getString("dp_code"));
					fileList.add(cfb);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DSUtils.close(queryFilesResult);
			DSUtils.close(queryFilesPs);
			DSUtils.close(queryVidResult);
			DSUtils.close(queryVidPs);
			DSUtils.close(conn);
		}
		return fileList;
	}

	/**
	 * Looks up the first SVCGEN_ID for the object code through statement 4 of SVCGenDBUtils; no
	 * row or any error gives null.
	 */
	protected  String getSvcGenIdBySgObjCode(String sgObjCode) {
		String svcGenId=null;
		Connection conn = null;
		PreparedStatement qPs = null;
		ResultSet qRs = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			qPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 4);
			qPs.setString(1, sgObjCode);
			qRs = qPs.executeQuery();
			if(qRs.next()) {
				svcGenId=qRs.getString("SVCGEN_ID");
			}
		}catch(Exception e) {
			svcGenId=null;
		}finally {
			DSUtils.close(qRs);
			DSUtils.close(qPs);
			DSUtils.close(conn);
		}
		return svcGenId;
	}
	
	/**
	 * Same lookup as getSvcGenIdBySgObjCode but via statement 5 with a deploy profile code;
	 * static, so it needs no template instance.
	 */
	public static String getSvcGenIdByDeployProfiles(String profileCode) {
		String svcGenId=null;
		Connection conn = null;
		PreparedStatement qPs = null;
		ResultSet qRs = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			qPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 5);
			qPs.setString(1, profileCode);
			qRs = qPs.executeQuery();
			if(qRs.next()) {
				svcGenId=qRs.getString("SVCGEN_ID");
			}
		}catch(Exception e) {
			svcGenId=null;
		}finally {
			DSUtils.close(qRs);
			DSUtils.close(qPs);
			DSUtils.close(conn);
		}
		return svcGenId;
	}
	
	/**
	 * Reads dlp_cust for a deploy profile and decodes it with the MIME Base64 decoder, which skips
	 * line breaks in the stored text, then as UTF-8. A missing row or empty value returns the raw
	 * null or empty value; any decode or database error gives null.
	 */
	protected String getSvcCustomizationByDeployProfiles(String profileCode) {
		String dplCust=null;
		Connection conn = null;
		PreparedStatement qPs = null;
		ResultSet qRs = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			qPs = OsbSVCTemplDBUtils.getSQLPreparedStatement(conn, 3);
			qPs.setString(1, profileCode);
			qRs = qPs.executeQuery();
			if(qRs.next()) {
				dplCust=qRs.getString("dlp_cust");
			}
			if(dplCust!=null && dplCust.length()>0) {
				dplCust=new String(Base64.getMimeDecoder().decode(dplCust),Charset.forName("UTF-8"));
			}
		}catch(Exception e) {
			dplCust=null;
		}finally {
			DSUtils.close(qRs);
			DSUtils.close(qPs);
			DSUtils.close(conn);
		}
		return dplCust;
	}
	
	/**
	 * Loads a classpath resource relative to the runtime subclass, so a relative path resolves
	 * against that subclass's package and a leading "/" against the classpath root. Blank paths
	 * give null, and read errors are printed and give null. The content is read with the platform
	 * default charset.
	 */
	protected String getTmplFileContent(String filePath) {
		String fileContent = null;
		if(filePath!=null && filePath.trim().length()>0) {
			try {
				fileContent = IOUtils.toString(this.getClass().getResourceAsStream(filePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileContent;
	}
	
	/**
	 * Replaces the template parameters of a service: delete the old is_profile N rows, insert a
	 * new row forced to N, then upsert the service object. With a local connection errors are only
	 * logged and the new id is null on failure; with a passed connection they are rethrown.
	 */
	public static String updateSvcGenTmplCnt(String loginUser,Connection conn,TmplCntBean tmpl) { 
		Connection localConn=null;
		String newDeveId =null;
		boolean newConn = false;
		try {
			
			if(conn == null) {
				localConn = DSUtils.getDSGCDBConnect();
				newConn=true;
			}else {
				localConn=conn;
			}
			deleteSvcGenTmplCfgBySgObjCode(localConn,tmpl.getSgObjCode());
			tmpl.setIsProfile("N");
			newDeveId=insertSvcGenTmplCfg(loginUser,localConn, tmpl);
			insertOrUpdSvcGenObj(loginUser,localConn,tmpl);
		} catch (Exception e) {
			DSGCLogger.error("DSGC_SVCGEN", e, "update/save service temple content failed!" );
			// Rethrowing only for a caller's connection lets that caller roll back its
			// transaction; with a local connection the caller sees only a null id.
			if(!newConn) throw new RuntimeException(e);
		}finally {
			if(newConn)DSUtils.close(localConn);
		}
		return newDeveId;
	}

	/**
	 * Tries the update first and inserts only when it touched no row, so the object code ends up
	 * with one row from this path. The new row starts with version 1, IS_ENABLE 'Y', a new UUID as
	 * OBJ_ID, and SERV_NO and the five text attributes set to NULL. A null bean or null object
	 * code does nothing.
	 */
	public static void insertOrUpdSvcGenObj(String loginUser,Connection conn, TmplCntBean tmpl) throws Exception {
		PreparedStatement updPs=null;
		PreparedStatement insertPs=null;
		try {
			if(tmpl!=null && tmpl.getSgObjCode()!=null) {
				updPs=conn.prepareStatement(SQLLoader.sql("SQL_UPD_SVCGEN_OBJ"));
				updPs.setString(1, loginUser);
				Timestamp curDate = new Timestamp(System.currentTimeMillis());
				updPs.setTimestamp(2, curDate);					
				updPs.setString(3, tmpl.getSgObjCode());
				// The object type is derived from the template flag, e.g. flag 60 gives "SA".
				updPs.setString(4, getSvcGenObjTypeByTmplFlag( tmpl.getTmplCodeFlag() ));
				updPs.setString(5, tmpl.getServNameCode());
				updPs.setString(6, tmpl.getSgObjDesc());
				updPs.setString(7, tmpl.getSysCode());
				int updRow = updPs.executeUpdate();
				if(updRow == 0) { //更新行数为0，说明OBJECT表中没有此服务记录，插入一条新记录
					insertPs = conn.prepareStatement("insert into DSGC_SVCGEN_OBJ\n" + 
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
					  "  (1, ?, ?, ?, ?,'Y', ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ");
					insertPs.setString(1, loginUser);
					insertPs.setTimestamp(2, curDate);
					insertPs.setString(3, loginUser);
					insertPs.setTimestamp(4, curDate);	
					insertPs.setString(5, UUID.randomUUID().toString());
					insertPs.setString(6,getSvcGenObjTypeByTmplFlag(tmpl.getTmplCodeFlag()));
					insertPs.setString(7, tmpl.getSgObjCode());
					insertPs.setString(8, tmpl.getServNameCode());
					insertPs.setString(9, tmpl.getSgObjDesc());
					insertPs.setNull(10, Types.NULL);
					insertPs.setNull(11, Types.NULL);
					insertPs.setNull(12, Types.NULL);
					insertPs.setNull(13, Types.NULL);
					insertPs.setNull(14, Types.NULL);
					insertPs.setNull(15, Types.NULL);
					insertPs.setString(16, tmpl.getSysCode());
					insertPs.executeUpdate();
				}
			}
		}finally {
			DSUtils.close(updPs);
			DSUtils.close(insertPs);
		}
	}

	/**
	 * Maps the flag range to a type: 0 to 50 gives SVC, 51 to 70 SA, 71 to 100 TMPL. Any negative
	 * value or one above 100 gives MISC, e.g. -1 or 101.
	 */
	public static String getSvcGenObjTypeByTmplFlag(int tmplCodeFlag) {

/*		flag 0-50 SVC 普通服务
		flag 51-70 SA SA服务生成
		flag 71-100 TMPL 通用模板
		其他 MISC
*/
		if(tmplCodeFlag >=0 && tmplCodeFlag <=50) {
			return "SVC";
		}else if(tmplCodeFlag >50 && tmplCodeFlag <=70) {
			return "SA";
		}else if(tmplCodeFlag >70 && tmplCodeFlag <=100) {
			return "TMPL";
		}else {
			return "MISC";
		}
	}
	
	/**
	 * Inserts one template row under a new DEVE_ID, then one header row per entry of obHeaders,
	 * each with its own UUID and linked by that DEVE_ID. The template row and headers share one
	 * timestamp and start at version 1. A null bean or object code inserts nothing and returns
	 * null. Errors propagate so the caller's transaction can roll back.
	 */
	public static String insertSvcGenTmplCfg(String loginUser,Connection conn,TmplCntBean tmpl) throws Exception {
		String deveId = null ;
		PreparedStatement insertCfgPs = null;
		PreparedStatement insertOBPs = null;
		try {

			if(tmpl!=null && tmpl.getSgObjCode()!=null) {
				deveId = UUID.randomUUID().toString();
				insertCfgPs=conn.prepareStatement("insert into DSGC_SVCGEN_TMPL(\n" + 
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
						"OBJECT_VERSION_NUMBER) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1)");
				// The order of the 27 bound values must match the column list above; the 28th,
				// OBJECT_VERSION_NUMBER, is the literal 1.
				insertCfgPs.setString(1, deveId);
				insertCfgPs.setString(2,  tmpl.getSgObjCode() ); 
				insertCfgPs.setInt(3,  tmpl.getTmplCodeFlag() ); 
				insertCfgPs.setString(4,  tmpl.getProjDir() ); 
				insertCfgPs.setString(5,  tmpl.getServDir() ); 
				insertCfgPs.setString(6,  tmpl.getWsdlName() ); 
				insertCfgPs.setString(7,  tmpl.getSltPort() ); 
				insertCfgPs.setString(8,  tmpl.getBsName() ); 
				insertCfgPs.setString(9,  tmpl.getBsURI() ); 
				insertCfgPs.setString(10,  tmpl.getPsName() ); 
				insertCfgPs.setString(11,  tmpl.getPsUri() ); 
				insertCfgPs.setString(12, tmpl.getBsUserName()); 
				insertCfgPs.setString(13, tmpl.getBsPasswd()); 
				insertCfgPs.setString(14, tmpl.getTextAttr1()); 
				insertCfgPs.setString(15, tmpl.getTextAttr2()); 
				insertCfgPs.setString(16, tmpl.getTextAttr3()); 
				insertCfgPs.setString(17, tmpl.getPlName()); 
				insertCfgPs.setString(18, tmpl.getIsProfile()); 
				insertCfgPs.setString(19, tmpl.getProvider()); 
				insertCfgPs.setString(20, tmpl.getPsName1()); 
				insertCfgPs.setString(21, tmpl.getPsUri1()); 
				insertCfgPs.setString(22, tmpl.getServNameCode());
				insertCfgPs.setString(23, tmpl.getSaCode()); 
				insertCfgPs.setString(24, loginUser); 
				Timestamp curDate = new Timestamp(System.currentTimeMillis());
				insertCfgPs.setTimestamp(25, curDate); 
				insertCfgPs.setString(26, loginUser); 
				insertCfgPs.setTimestamp(27, curDate); 
				insertCfgPs.executeUpdate();
				
				if(tmpl.getObHeaders()!=null && !tmpl.getObHeaders().isEmpty()) {
					insertOBPs=conn.prepareStatement("insert into DSGC_SVCGEN_OB_HTTPHDS(\n" + 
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
		"LAST_UPDATE_DATE) values(?,?,?,?,?,?,?,1,?,?,?,?)"
							);
					Iterator<String> keyIter = tmpl.getObHeaders().keySet().iterator();
					while(keyIter.hasNext()) {
						String key = keyIter.next();
						String value = tmpl.getObHeaders().get(key);
						insertOBPs.setString(1, UUID.randomUUID().toString());
						insertOBPs.setString(2, deveId);
						insertOBPs.setString(3, key);
						insertOBPs.setString(4, value);
						insertOBPs.setNull(5, Types.NULL);
						insertOBPs.setNull(6, Types.NULL);
						insertOBPs.setNull(7, Types.NULL);
						insertOBPs.setString(8, loginUser);
						insertOBPs.setTimestamp(9, curDate);
						insertOBPs.setString(10, loginUser);
						insertOBPs.setTimestamp(11, curDate);
						insertOBPs.addBatch();
					}
					insertOBPs.executeBatch();
				}
			}
		}finally {
			DSUtils.close(insertCfgPs);
			DSUtils.close(insertOBPs);
		}
		return deveId;
	}
	
	/**
	 * Removes only rows flagged N, so deploy-profile rows flagged Y survive. Header rows go first
	 * because their subquery finds the DEVE_IDs through the template rows; deleting the template
	 * rows first would leave those headers unmatched and in place.
	 */
	public static void deleteSvcGenTmplCfgBySgObjCode(Connection conn,String sgObjCode) throws Exception {
		PreparedStatement delOBHd=null;
		PreparedStatement delTmplCfg=null;
		try {
			delOBHd=conn.prepareStatement("delete from DSGC_SVCGEN_OB_HTTPHDS where deve_id in(select t.deve_id from DSGC_SVCGEN_TMPL t where t.serv_no = ? and t.is_profile = ? )");
			delOBHd.setString(1, sgObjCode);
			delOBHd.setString(2, "N");
			delOBHd.executeUpdate();
			delTmplCfg=conn.prepareStatement("delete from DSGC_SVCGEN_TMPL where serv_no = ? and is_profile = ?");
			delTmplCfg.setString(1, sgObjCode);
			delTmplCfg.setString(2, "N");
			delTmplCfg.executeUpdate();
		}finally {
			DSUtils.close(delOBHd);
			DSUtils.close(delTmplCfg);
		}
	}
	
	/**
	 * Writes one generation log row stamped with the current time. Errors are only printed, so the
	 * caller's work goes on and its transaction is not marked failed.
	 */
	public static void logSvcGenServConfigLog(Connection conn,String logId,String sgObjCode,int tmplCodeFlag,String deveId,String userCode) {
		PreparedStatement logPs =null;
		try{
			logPs=conn.prepareStatement("insert into  DSGC_SVCGEN_GEN_LOG(log_id,serv_no,Tmpl_Flag,deve_id,User_Code,Gen_Date) values(?,?,?,?,?,?) ");
			logPs.setString(1, logId);
			logPs.setString(2, sgObjCode);
			logPs.setInt(3, tmplCodeFlag);
			logPs.setString(4, deveId);
			logPs.setString(5, userCode);
			logPs.setTimestamp(6,new Timestamp(System.currentTimeMillis()));
			logPs.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DSUtils.close(logPs);
		}
	}
	
	/**
	 * Returns the first matching N row; the query has no ORDER BY, so with several rows which one
	 * is returned is not fixed. No row or a load error gives null.
	 */
	public static TmplCntBean getSvcGenTmplCntBySgObjCode(Connection conn,String sgObjCode) {
		List<TmplCntBean> lst = getSvcGenTmplCnt(conn,sgObjCode,"N");
		if(lst!=null && lst.size()>0) {
			return lst.get(0);
		}else {
			return null;
		}
	}
	
	public static List<TmplCntBean> getServDeployProfileValueList(Connection conn,String sgObjCode){
		return getSvcGenTmplCnt(conn,sgObjCode,"Y");
	}
	
	/**
	 * Loads one template row by DEVE_ID, joined to its service object. A template whose serv_no
	 * has no matching object row is not found and gives null, as does any error, which is logged.
	 * The headers are read through a separate connection, not through conn.
	 */
	public static TmplCntBean getSvcGenTmplCnt(Connection conn,String deveId) {
		Connection localConn=null;
		PreparedStatement ps = null;
		ResultSet res = null;
		boolean newConn = false;
		TmplCntBean tmpl = null;
		try {
			if(conn!=null) {
				localConn=conn;
			}else {
				localConn = DSUtils.getDSGCDBConnect();
				newConn=true;
			}
			ps = localConn.prepareStatement("select t.*,o.sys_code,o.obj_desc from DSGC_SVCGEN_TMPL t,DSGC_SVCGEN_OBJ o where t.serv_no = o.obj_code and t.deve_id = ?");
			
			ps.setString(1, deveId);
			res=ps.executeQuery();
			if(res.next()) {
				tmpl = covertResultToObject(res);
				tmpl.setObHeaders(loadSvcGenObHeadersCfgParams(tmpl.getDeveId()));
			}
		}catch (Exception e) {
			DSGCLogger.error("DSGC_SVCGEN", e, "load service temple content failed! the query params is deveId:"+deveId);
		}finally {
			DSUtils.close(res);
			DSUtils.close(ps);
			if(newConn) DSUtils.close(localConn);
		}
		return tmpl;
	}
	/*isProfile-N 模板参数配置
	 * isProfile-Y 部署实体参数配置
	 * */
	private static List<TmplCntBean> getSvcGenTmplCnt(Connection conn,String sgObjCode,String isProfile) {
		Connection localConn=null;
		PreparedStatement ps = null;
		ResultSet res = null;
		boolean newConn = false;
		List<TmplCntBean> lst = new ArrayList<TmplCntBean>();
		try {
			if(conn!=null) {
				localConn=conn;
			}else {
				localConn = DSUtils.getDSGCDBConnect();
				newConn=true;
			}
			ps = localConn.prepareStatement("select t.*,o.sys_code,o.obj_desc from DSGC_SVCGEN_TMPL t,DSGC_SVCGEN_OBJ o where t.serv_no = o.obj_code and t.serv_no = ? and t.is_profile = ?");
			ps.setString(1, sgObjCode);
			ps.setString(2, isProfile);
			res=ps.executeQuery();
			while(res.next()) {
				TmplCntBean tmpl = covertResultToObject(res);
				tmpl.setObHeaders(loadSvcGenObHeadersCfgParams(tmpl.getDeveId()));
				lst.add(tmpl);
			}
		}catch (Exception e) {
			DSGCLogger.error("DSGC_SVCGEN", e, "load service temple content failed! the query params is sgObjCode:"+sgObjCode+",isprofile:"+isProfile);
		}finally {
			DSUtils.close(res);
			DSUtils.close(ps);
			if(newConn) DSUtils.close(localConn);
		}
		return lst;
	}
	
	/**
	 * Reads the current row only and does not advance the cursor. SYS_CODE and OBJ_DESC come from
	 * the joined object table, so this works only on the joined queries above.
	 */
	private static TmplCntBean covertResultToObject(ResultSet res) throws Exception {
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
	 * Builds a header-name-to-value map for one DEVE_ID. Duplicate names keep the value of the
	 * last row read. Errors are logged and give the entries read so far; a null connection makes
	 * it open and close its own.
	 */
	public  static Map<String,String> loadSvcGenObHeadersCfgParams(Connection dsgcConn,String svcGenId) {
		Connection localConn = null;
		PreparedStatement headerPs=null;
		ResultSet headerRs = null;
		Map<String,String> obHttpHeaderMap =new HashMap<String, String>();
		boolean newConn = false;
		try {
			localConn=dsgcConn;
			if(localConn==null) {
				localConn = DSUtils.getDSGCDBConnect();
				newConn=true;
			}
			headerPs = localConn.prepareStatement("select POP_NAME HEADER_NAME,POP_VALUE HEADER_VALUE from DSGC_SVCGEN_OB_HTTPHDS where DEVE_ID = ?");
			headerPs.setString(1, svcGenId);
			headerRs =headerPs.executeQuery();
			while(headerRs.next()) {
				obHttpHeaderMap.put(headerRs.getString("HEADER_NAME"), headerRs.getString("HEADER_VALUE"));
			}
		}catch (Exception e) {
			DSGCLogger.error("DSGC_SVCGEN", e, "load service temple http headers failed! the query params is deveid:"+svcGenId);
		}finally {
			DSUtils.close(headerRs);
			DSUtils.close(headerPs);
			if(newConn)DSUtils.close(localConn);
		}
		return obHttpHeaderMap;
	}

	public static Map<String,String> loadSvcGenObHeadersCfgParams(String svcGenId) {
		return loadSvcGenObHeadersCfgParams(null,svcGenId);
	}
	
	/**
	 * Returns serv_no only for an enabled object row; no row, a disabled object or an error, which
	 * is logged as a warning, gives null.
	 */
	public static String getBindingServNoBySgObjCode(String sgObjCode){
		String servNo=null;
		Connection conn =null;
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			ps = conn.prepareStatement("select serv_no from DSGC_SVCGEN_OBJ where OBJ_CODE = ? and IS_ENABLE = 'Y' ");
			ps.setString(1, sgObjCode);
			res=ps.executeQuery();
			if(res.next()) {
				servNo=res.getString("serv_no");
			}
		}catch (Exception e) {
			DSGCLogger.warning("DSGC_SVCGEN", e, "get serv_no failed with sgObjCode:"+sgObjCode);
		}finally {
			DSUtils.close(res);
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
		return servNo;
	}
	
	/**
	 * Builds DSGC_HOME plus tmp/svcgen/DSGC_<current millis>, adding a separator only when the
	 * base lacks a trailing one. Example: base "/opt/dsgc" at millis 12345 gives
	 * "/opt/dsgc/tmp/svcgen/DSGC_12345". Two calls in the same millisecond return the same
	 * directory.
	 */
	public static String getSvcGenWorkDir() {
		String baseDir=SystemEnvConstants.DSGC_HOME;
		String temParentDir = "tmp"+File.separator+"svcgen"+File.separator+"DSGC_"+System.currentTimeMillis();
		if(baseDir.endsWith(File.separator))baseDir+=temParentDir;
		else baseDir+=File.separator+temParentDir;
		return baseDir;
	}

	/**
	 * Runs the export path by hand: profile to template id, template parameters, a concrete
	 * generator, the stored files of an object, then the deploy-profile edit, without writing to
	 * disk.
	 */
	public static void main(String[] args ) {
		String deveId = SVCTemplate.getSvcGenIdByDeployProfiles("ac7ee6d9-8fe5-47a7-85e2-12c4fbdf6cf9");
		TmplCntBean tcb = SVCTemplate.getSvcGenTmplCnt(null, deveId);
		SVCTemplate templ = new IDEServCodeTmpl(tcb);
		List<CodeFileBean> codeFileList =  templ.queryServCodeFiles("10141");
		templ.editByDeployProfiles(codeFileList, "ac7ee6d9-8fe5-47a7-85e2-12c4fbdf6cf9");
	}
}
