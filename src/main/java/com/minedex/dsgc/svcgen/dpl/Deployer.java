/*
 * Records deployments and manages deploy profiles in the DSGC database. Subclasses supply the
 * environment-specific doDeploy, and deploy wraps it so that a successful run marks the profile as
 * deployed. Static helpers look up a profile's development id and environment, list profiles and
 * deployed environments, disable profiles, create several kinds of profile, and write deploy
 * operation logs. Profile creation loads the template content for a service object code, adjusts
 * it, stores it through SVCTemplate to get a development id, then inserts the profile row. The
 * creating method commits or rolls back both inserts as one transaction.
 */
package com.minedex.dsgc.svcgen.dpl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.OperLogUtils;
import com.minedex.dsgc.svcgen.bean.DeployProfileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.svcgen.utils.DeployerDBUtils;
import com.minedex.dsgc.svcgen.utils.SVCGenDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Deployer {

	public String curEnvCode = null;
	/**
	 * Keeps the environment code this deployer instance targets.
	 */
	public Deployer(String envCode){
		this.curEnvCode = envCode;
	}
	
	/**
	 * 具体发布者具体发布      
	 */
	public abstract RtnMsgBean doDeploy(String loginUser, String sourFilePath, String deployDesc);
	
	/**执行以上发布后，在此方法进行一些相关的记录动作等等      
	 */
	public RtnMsgBean deploy(String loginUser, String deployProfile, String sourFilePath, String deployDesc){
		// The concrete deployment runs first, and its result is what the caller receives on every
		// path, whether or not the flag update below works.
		RtnMsgBean rmb = doDeploy(loginUser, sourFilePath, deployDesc);
		//发布成功，在DSGC_SVCGEN_DEPLOY_PROFILES 里登记发布标识位；
		if(rmb.getRtnCodeIsSuccess()){
			Connection conn = null;
			PreparedStatement updPs = null;;
			try {
				conn = DSUtils.getDSGCDBConnect();
				// Autocommit is forced on because this method never calls commit, so the single
				// update must persist by itself.
				if(!conn.getAutoCommit()){
					conn.setAutoCommit(true);
				}
				// Statement 1 of DeployerDBUtils takes the flag, the user and the profile id in
				// that order, so these bindings must follow its placeholders.
				updPs = DeployerDBUtils.getSQLPreparedStatement(conn, 1);
				updPs.setString(1, "Y");
				updPs.setString(2, loginUser);
				updPs.setString(3, deployProfile);
				updPs.executeUpdate();
			} catch (Exception e) {
				// A failed flag update is only printed; the caller still gets the success result
				// from doDeploy, so the stored flag can lag behind the real deployment.
				e.printStackTrace();
				return rmb;
			} finally{
				DSUtils.close(updPs);
				DSUtils.close(conn);
			}
		}else{
			return rmb;
		}
		return rmb;
	}

	/**     通过发布档案取得这个发布档案是哪个工程的， 有可能返回null 
	 */
	public static String getDeployDeveIDByProfiles(String deployProfiles){
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRs = null;
		String deveId = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			// Statement 5 is keyed by the profile id; only the first row's SVCGEN_ID is read, so
			// extra rows are ignored. No row and any exception both yield null.
			queryPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 5);
			queryPs.setString(1, deployProfiles);
			queryRs = queryPs.executeQuery();
			if (queryRs.next()){
				deveId = queryRs.getString("SVCGEN_ID");
			}
		} catch (Exception e) {
			deveId = null;
		} finally{
			DSUtils.close(queryRs);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
		return deveId;
	}
	
	/**     根据发布档案，取得该发布档案发布到的环境代码，可能返回null 
	 */
	public static String getDeployEnvByProfiles(String deployProfiles){
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRs = null;
		String envCode = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			// Statement 3 is read the same way: the first row's env_code, or null when there is no
			// row or the query fails.
			queryPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 3);
			queryPs.setString(1, deployProfiles);
			queryRs = queryPs.executeQuery();
			if (queryRs.next()){
				envCode = queryRs.getString("env_code");
			}
		} catch (Exception e) {
			envCode = null;
		} finally{
			DSUtils.close(queryRs);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
		return envCode;
	}

	/**
	 * Lists the profiles of a service object code, choosing the all-profiles statement or the
	 * enabled-only one by containDisabled. A passed connection is used but left open for the
	 * caller; with null, one is opened here and closed in finally. SQL errors propagate.
	 */
	public static List<DeployProfileBean> getServDeployProfileInfo(Connection conn, String sgObjCode, boolean containDisabled) throws Exception{
		Connection localConn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRes = null;
		boolean newConn = false;
		List<DeployProfileBean> prfList = new ArrayList<DeployProfileBean>();
		try {
			localConn = conn;
			if(conn == null){
				localConn = DSUtils.getDSGCDBConnect();
				newConn = true;
			} 
			if(containDisabled){
				queryPs = DeployerDBUtils.getServDeployProfileList(localConn);
			}else{
				queryPs = DeployerDBUtils.getServDeployProfileEnableList(localConn);
			}
			queryPs.setString(1, sgObjCode);
			queryRes = queryPs.executeQuery();
			while(queryRes.next()){
				DeployProfileBean prf = covertToDplObj(queryRes);
				prfList.add(prf);
			}
			
		} finally{
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
			// Only a connection opened here is closed, so a caller's connection and its
			// transaction stay usable.
			if(newConn) {
				DSUtils.close(localConn);
			}
		}
		return prfList;
	}
	
	/**
	 * Returns each distinct, trimmed, non-blank environment code the service number has been
	 * deployed to, in first-seen order.
	 */
	public static List<String> getServDeployedEnvListByServNo(String servNo) throws Exception{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet res = null;
		List<String> lst = new ArrayList<String>();
		try {
			conn = DSUtils.getDSGCDBConnect();
			ps = DeployerDBUtils.getServDeployEnvListPs(conn);
			ps.setString(1, servNo);
			res = ps.executeQuery();
			while(res.next()){
				String envCode = res.getString("ENV_CODE");
				// For rows " DEV", "DEV", "" and "UAT", the result is ["DEV", "UAT"]: the blank is
				// skipped and the second DEV matches the trimmed first one.
				if(envCode != null && envCode.trim().length() > 0
						&& !lst.contains(envCode.trim())){
					lst.add(envCode.trim());
				}
			}
			
		} finally{
			DSUtils.close(res);
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
		return lst;
	}
	
	/**
	 * Includes disabled profiles and uses a connection of its own.
	 */
	public static List<DeployProfileBean> getServDeployProfileInfo(String sgObjCode) throws Exception{
		return getServDeployProfileInfo(null, sgObjCode, true);
	}
	
	/**
	 * Only enabled profiles, on a connection of its own.
	 */
	public static List<DeployProfileBean> getServDeployProfileInfoUsing(String sgObjCode) throws Exception{
		return getServDeployProfileInfo(null, sgObjCode, false);
	}

	/**
	 * Both profile queries must return every column named here, or getString and getTimestamp
	 * throw for the missing label.
	 */
	private static DeployProfileBean covertToDplObj(ResultSet queryRes) throws Exception{
		DeployProfileBean prf = new DeployProfileBean();
		prf.setDpId(queryRes.getString("DP_ID"));
		prf.setDpName(queryRes.getString("DP_NAME"));
		prf.setEnvCode(queryRes.getString("ENV_CODE"));
		prf.setEnvName(queryRes.getString("env_name"));
		prf.setDeveId(queryRes.getString("DEVE_ID"));
		prf.setDlpCust(queryRes.getString("DLP_CUST"));
		prf.setDplFlag(queryRes.getString("DPL_FLAG"));
		prf.setLastDplDate(queryRes.getTimestamp("LAST_DPL_DATE"));
		prf.setLastDplUser(queryRes.getString("LAST_DPL_USER"));
		prf.setIsEnable(queryRes.getString("IS_ENABLE"));
		prf.setLastUpdatedBy(queryRes.getString("LAST_UPDATED_BY"));
		prf.setLastUpdateDate(queryRes.getTimestamp("LAST_UPDATE_DATE"));
		prf.setTextAttribute1(queryRes.getString("TEXT_ATTRIBUTE1"));
		prf.setTextAttribute2(queryRes.getString("TEXT_ATTRIBUTE2"));
		prf.setTextAttribute3(queryRes.getString("TEXT_ATTRIBUTE3"));
		return prf;
	}
	
	/**
	 * Returns the number of rows updated, 0 when no profile has that id; uid is bound first and
	 * dpId second.
	 */
	public static int disableDeployProfileByDpId(String uid, String dpId) throws Exception {
		PreparedStatement disablePs = null;
		Connection dsgcConn = null;
		int upded = 0;
		try {
			dsgcConn = DSUtils.getDSGCDBConnect();
			disablePs = DeployerDBUtils.disableDeployProfileByDpId(dsgcConn);
			disablePs.setString(1, uid);
			disablePs.setString(2, dpId);
			upded = disablePs.executeUpdate();
		} finally {
			DSUtils.close(disablePs);
			DSUtils.close(dsgcConn);
		}
		return upded;
	}
	
	/**
	 * Disables every profile of a development id. With a caller's connection the update joins the
	 * caller's transaction and the connection is not closed; with null, a connection is opened and
	 * closed here.
	 */
	public static int disableDeployProfileByDeveId(String uid, Connection conn, String deveId) throws Exception {
		PreparedStatement disablePs = null;
		Connection dsgcConn = null;
		boolean newConn = false;
		int upded = 0;
		try {
			dsgcConn = conn;
			if(conn == null){
				dsgcConn = DSUtils.getDSGCDBConnect();		
				newConn = true;
			}		
			disablePs = DeployerDBUtils.disableDeployProfileByDeveId(dsgcConn);
			disablePs.setString(1, uid);
			disablePs.setString(2, deveId);
			upded = disablePs.executeUpdate();
		} finally {
			DSUtils.close(disablePs);
			if(newConn){
				DSUtils.close(dsgcConn);
			}
		}
		return upded;
	}
	
	/**
	 * RFC profile: the JNDI name is stored as the business service URI in this profile's copy of
	 * the template content.
	 */
	public static String newOsbRfcDeployProfile(String loginUser, String sgObjCode, String dplName, String envCode, String jndiName) throws Exception{
		DeployProfileBean dpl = new DeployProfileBean();
		dpl.setDpName(dplName);
		dpl.setEnvCode(envCode);
		String savedDpId = null;
		Connection conn = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			// Autocommit is off so that the template config insert and the profile insert commit
			// together or roll back together.
			conn.setAutoCommit(false);
			// Loads the service's template content; marking it as a profile ("Y") makes the stored
			// copy belong to this profile, not to the base service.
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, sgObjCode);
			tcb.setBsURI(jndiName);
			tcb.setIsProfile("Y");
			savedDpId = insertDeployProfile(loginUser, conn, dpl, tcb);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally{
			DSUtils.close(conn);
		}
		
		return savedDpId;
	}
	
	/**
	 * @param dplCust null 意味着不定制，或者有值表示定制此值
	 */
	public static String newOsbIdeDeployProfile(String loginUser, String sgObjCode, String dplName, String envCode, 
			String dplCust) throws Exception{
		// IDE profile: the template content is stored unchanged except for the profile mark, and
		// dplCust goes to DLP_CUST as given.
		DeployProfileBean dpl = new DeployProfileBean();
		dpl.setDpName(dplName);
		dpl.setEnvCode(envCode);
		dpl.setDlpCust(dplCust);
		String savedDpId = null;
		Connection conn = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			conn.setAutoCommit(false);
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, sgObjCode);
			tcb.setIsProfile("Y");
			savedDpId = insertDeployProfile(loginUser, conn, dpl, tcb);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally{
			DSUtils.close(conn);
		}
		return savedDpId;
	}
	
	/**
	 * REST profile: the business service URI, the SA code and the outbound header map are written
	 * into the profile's template content, and DLP_CUST is left null.
	 */
	public static String newOsbRestDeployProfile(String loginUser, String sgObjCode, String dplName, String envCode, 
			String bsUri, String saCode, Map<String, String> ohMap) throws Exception{
		DeployProfileBean dpl = new DeployProfileBean();
		dpl.setDpName(dplName);
		dpl.setEnvCode(envCode);
		dpl.setDlpCust(null);
		String savedDpId = null;
		Connection conn = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			conn.setAutoCommit(false);
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, sgObjCode);
			tcb.setIsProfile("Y");
			tcb.setBsURI(bsUri);
			tcb.setSaCode(saCode);
			tcb.setObHeaders(ohMap);
			savedDpId = insertDeployProfile(loginUser, conn, dpl, tcb);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally{
			DSUtils.close(conn);
		}
		return savedDpId;
	}
	
	/**
	 * SOAP profile: it fills the same fields as the REST variant, business service URI, SA code
	 * and outbound headers, with DLP_CUST null.
	 */
	public static String newOsbSoapDeployProfile(String loginUser, String sgObjCode, String dplName, String envCode, 
			String bsUri, String saCode, Map<String, String> ohMap) throws Exception {
		DeployProfileBean dpl = new DeployProfileBean();
		dpl.setDpName(dplName);
		dpl.setEnvCode(envCode);
		dpl.setDlpCust(null);
		String savedDpId = null;
		Connection conn = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			conn.setAutoCommit(false);
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, sgObjCode);
			tcb.setIsProfile("Y");
			tcb.setBsURI(bsUri);
			tcb.setSaCode(saCode);
			tcb.setObHeaders(ohMap);
			savedDpId = insertDeployProfile(loginUser, conn, dpl, tcb);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally{
			DSUtils.close(conn);
		}
		return savedDpId;
	}
	
	/**
	 * Profile carrying credentials: saUN and saPD are stored as the business service user name and
	 * password in the profile's template content.
	 */
	public static String newOsbSaCmptDeployProfile(String loginUser, String sgObjCode, String dplName, String envCode, 
			String saUN, String saPD) throws Exception {
		DeployProfileBean dpl = new DeployProfileBean();
		dpl.setDpName(dplName);
		dpl.setEnvCode(envCode);
		dpl.setDlpCust(null);
		String savedDpId = null;
		Connection conn = null;
		try {
			conn = DSUtils.getDSGCDBConnect();
			conn.setAutoCommit(false);
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, sgObjCode);
			tcb.setIsProfile("Y");
			tcb.setBsUserName(saUN);
			tcb.setBsPasswd(saPD);
			savedDpId = insertDeployProfile(loginUser, conn, dpl, tcb);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally{
			DSUtils.close(conn);
		}
		return savedDpId;
	}
	
	/**
	 * Stores the template content first, because the returned development id is needed for the
	 * DEVE_ID column, then inserts the profile row and returns its new id. With a caller's
	 * connection, commit and rollback are left to the caller.
	 */
	private static String insertDeployProfile(String loginUser, Connection conn, DeployProfileBean dpl, TmplCntBean tcb) throws Exception{
		Connection localConn = null;
		String dpId = null;
		PreparedStatement insertDpl = null;
		boolean newConn = false;
		try {
			localConn = conn;
			if(localConn == null){
				localConn = DSUtils.getDSGCDBConnect();
				newConn = true;
			} 
			String deveId = SVCTemplate.insertSvcGenTmplCfg(loginUser, localConn, tcb);
			
			// A random UUID becomes DP_ID, so each call creates a distinct profile even when name
			// and environment repeat.
			dpId = UUID.randomUUID().toString();
			insertDpl = localConn.prepareStatement("insert into DSGC_SVCGEN_DEPLOY_PROFILES\n" + 
					"  (OBJECT_VERSION_NUMBER,\n" + 
					"   CREATED_BY,\n" + 
					"   CREATION_DATE,\n" + 
					"   LAST_UPDATED_BY,\n" + 
					"   LAST_UPDATE_DATE,\n" + 
					"   DP_ID,\n" + 
					"   DP_NAME,\n" + 
					"   ENV_CODE,\n" + 
					"   DEVE_ID,\n" + 
					"   DLP_CUST,\n" + 
					"   DPL_FLAG,\n" + 
					"   IS_ENABLE,\n" + 
					"   TEXT_ATTRIBUTE1,\n" + 
					"   TEXT_ATTRIBUTE2,\n" + 
					"   TEXT_ATTRIBUTE3)\n" + 
					"values\n" + 
					"  (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// OBJECT_VERSION_NUMBER is fixed to 1 in the SQL, leaving 14 placeholders; creation
			// and last-update use the same user and the same timestamp.
			insertDpl.setString(1, loginUser);
			Timestamp curDate = new Timestamp(System.currentTimeMillis());
			insertDpl.setTimestamp(2, curDate);
			insertDpl.setString(3, loginUser);
			insertDpl.setTimestamp(4, curDate);
			insertDpl.setString(5, dpId);
			insertDpl.setString(6, dpl.getDpName());
			insertDpl.setString(7, dpl.getEnvCode());
			insertDpl.setString(8, deveId);
			insertDpl.setString(9, dpl.getDlpCust());
			// DPL_FLAG starts as "N" and IS_ENABLE as "Y", so a new profile is active but not yet
			// marked deployed.
			insertDpl.setString(10, "N");
			insertDpl.setString(11, "Y");
			// The new* methods never set the text attributes, so these bind whatever the fresh
			// bean holds.
			insertDpl.setString(12, dpl.getTextAttribute1());
			insertDpl.setString(13, dpl.getTextAttribute2());
			insertDpl.setString(14, dpl.getTextAttribute3());
			insertDpl.executeUpdate();
		} catch (Exception e) {
			if(newConn){
				localConn.rollback();
			}
			throw e;
		} finally{
			DSUtils.close(insertDpl);
			if(newConn){
				DSUtils.close(localConn);
			}
		}
		
		return dpId;
	}
	
	/**
	 * Writes one deploy log row, then snapshots the related header and template rows under the
	 * same log id, all in one transaction. Any failure is rolled back and printed, never thrown,
	 * so logging cannot break the caller.
	 */
	public static void saveDeployOperLog(String sgObjCode, String loginUser, String envCode, String deployProfile, String vid, String seesionId, String dplStatus, String dplMsg){
		Connection conn = null;
		PreparedStatement insertDplLOgPs = null;
		
		try {
			conn = DSUtils.getDSGCDBConnect();
			conn.setAutoCommit(false);
			// The random log id is the key that ties the detail snapshots to this log row.
			String logId = UUID.randomUUID().toString();			
			insertDplLOgPs = DeployerDBUtils.getSQLPreparedStatement(conn, 2);
			insertDplLOgPs.setString(1, logId);
			insertDplLOgPs.setString(2, envCode);
			insertDplLOgPs.setString(3, sgObjCode);
			insertDplLOgPs.setString(4, vid);
			insertDplLOgPs.setString(5, deployProfile);
			insertDplLOgPs.setString(6, seesionId);
			insertDplLOgPs.setString(7, loginUser);
			insertDplLOgPs.setString(8, dplStatus);
			insertDplLOgPs.setString(9, dplMsg);
			insertDplLOgPs.executeUpdate();		
			// This lookup opens its own connection, outside this transaction, and yields null when
			// the profile is not found or the query fails.
			String deveId = getDeployDeveIDByProfiles(deployProfile);			
			Map<String,String> param1 = new HashMap<String,String>();
			param1.put("DEVE_ID", deveId);
			// Both detail snapshots use the same DEVE_ID filter and the same connection, so they
			// commit or roll back with the log row.
			OperLogUtils.recordLogDetails(conn, logId, "DSGC_SVCGEN_OB_HTTPHDS", param1);
			OperLogUtils.recordLogDetails(conn, logId, "DSGC_SVCGEN_TMPL", param1);
			conn.commit();
		}
		catch (Exception e){
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}finally{
			DSUtils.close(insertDplLOgPs);
			DSUtils.close(conn);
		}
		
	}
}
