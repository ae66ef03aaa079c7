/*
 * Routes service-code generation, deployment and lookup requests to the template implementation
 * that a service's configuration selects. Several entry points load a TmplCntBean for an
 * sgObjCode, map its template code to a SOAP, REST, IDE, RFC or SA-component template, and call
 * that template; the code is a numeric flag, or a tmpl_code string on the deploy path. Deployment
 * writes the code files, builds them with the OSB builder and deploys to the environment named by
 * the deploy profiles. It then optionally pushes metadata and always logs the attempt. Other
 * methods read the current config and files from the DSGC database, or delegate to Deployer, the
 * version controller and the WSDL helpers.
 */
package com.minedex.dsgc.svcgen;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CacheStoreUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.svcgen.bd.Builder;
import com.minedex.dsgc.svcgen.bd.BuilderFactory;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.DeployProfileBean;
import com.minedex.dsgc.svcgen.bean.ServUriBean;
import com.minedex.dsgc.svcgen.bean.SvcGenBasicInfoBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.bean.WsdlParseBean;
import com.minedex.dsgc.svcgen.dpl.Deployer;
import com.minedex.dsgc.svcgen.dpl.impl.OsbDeployImpl;
import com.minedex.dsgc.svcgen.meta.MetaDataDeploy;
import com.minedex.dsgc.svcgen.param.SoapParamSampleHelper;
import com.minedex.dsgc.svcgen.team.VersionController;
import com.minedex.dsgc.svcgen.team.VersionControllerFactory;
import com.minedex.dsgc.svcgen.team.bean.VCObjBean;
import com.minedex.dsgc.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.IDEServCodeTmpl;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.RFCServCodeTmpl;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.RestServCodeTmpl;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.SACmptCodeTmpl;
import com.minedex.dsgc.svcgen.tmpl.impl.osb.SoapServCodeTmpl;
import com.minedex.dsgc.svcgen.utils.SVCGenDBUtils;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;
import com.minedex.dsgc.wls.ALSBProxy;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 服务生成
 */
public class ServiceGenerate {

	/**
	 * 服务生成API (用于JSON传参)
	 * @param loginUser
	 * @param sgObjCode
	 * @param paramMap - 可包含键"tcb"的模板配置，否则按sgObjCode查询
	 * @return RtnMsgBean object; failed with message if template code is not supported or an error occurs
	 */
	public RtnMsgBean generateServiceCode(String loginUser, String sgObjCode, Map<String, Object> paramMap) {
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRs = null;

		int tmplCodeFlag = -1;

		RtnMsgBean rmb = new RtnMsgBean();
		try {
			TmplCntBean tcb = null;
			// A TmplCntBean under the "tcb" key takes precedence over the stored config, so a
			// caller can generate code from settings that are not yet saved; without that key, or
			// with a null map, the config is loaded by sgObjCode.
			if(paramMap == null || !paramMap.containsKey("tcb")){
				tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(null,sgObjCode);
			} else {
				tcb = (TmplCntBean) paramMap.get("tcb");
			}

			// The flag picks the template: 0 SOAP, 1 REST, 2 IDE, 3 RFC and 51 SA component, while
			// 71 and 101 reuse the IDE template, so a flag of 101 builds an IDEServCodeTmpl. The
			// same mapping appears in generateServiceCustomization, resolveServIBUriList and
			// getInstance, so a new flag must be added to all four. A null tcb raises an exception
			// here, and the catch turns it into a failed result.
			tmplCodeFlag = tcb.getTmplCodeFlag();
			if(tmplCodeFlag == 0) { //SOAP Template
				SVCTemplate templ = new SoapServCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else if(tmplCodeFlag == 1) { //REST Template
				SVCTemplate templ = new RestServCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else if(tmplCodeFlag == 2) { //IDE Template
				SVCTemplate templ = new IDEServCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else if(tmplCodeFlag == 3) { //RFC Template
				SVCTemplate templ = new RFCServCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else if(tmplCodeFlag == 51) { //SA component Template
				SVCTemplate templ = new SACmptCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else if(tmplCodeFlag == 71 || tmplCodeFlag == 101) { //TMPL and MISC Template
				SVCTemplate templ = new IDEServCodeTmpl(tcb);
				rmb = templ.generateCode(loginUser, sgObjCode, paramMap);
			} else {
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("未找到对应的实现方式！");
			}
		} catch (Exception e) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			return rmb;
		} finally {
			DSUtils.close(queryRs);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}

		return rmb;
	}
	
	/**
	 * 仅通过实现方式，生成对应的代码。
	 * @param loginUser
	 * @param sgObjCode
	 * @param paramMap - 需包含键"tcb"的模板配置
	 * @return list of generated code files, empty if sgObjCode or template config is missing
	 */
	public List<CodeFileBean> generateIDETmplCodeFiles(String loginUser, String sgObjCode, Map<String, Object> paramMap) {
		// The template's list-taking generateCode overload fills this list in place, so it stays
		// empty when the guard below fails.
		List<CodeFileBean> res = new ArrayList<>();

		// Unlike generateServiceCode, the config must come from paramMap, and the IDE template is
		// used whatever the config's flag is.
		if(sgObjCode != null && paramMap != null && paramMap.containsKey("tcb")){
			TmplCntBean tcb = (TmplCntBean) paramMap.get("tcb");

			SVCTemplate templ = new IDEServCodeTmpl(tcb);
			templ.generateCode(res,sgObjCode, paramMap);
		}

		return res;
	}

	/**
	 * 通过部署策略部署
	 * @param loginUser
	 * @param servNo
	 * @param deployProfiles
	 * @param deployDesc
	 * @return
	 */
	@Deprecated
	public RtnMsgBean deployService1(String loginUser, String servNo, 
			String deployProfiles, String deployDesc) {
		// The steps run in a fixed order and each one replaces rmb, so a later step runs only if
		// the earlier one succeeded; the final rmb is what gets logged and returned.
		String workDir = SVCTemplate.getSvcGenWorkDir();
		RtnMsgBean rmb = writeCodeToFileSystem(servNo, deployProfiles, workDir);
		
		// Value1 of the write result is saved as vid before the build overwrites rmb, and it is
		// written to the operation log.
		String vid = rmb.getRtnValue1();
		String envCode = null;
		String sessionId = null;
		VersionController versionControl = VersionControllerFactory.getInstance();
		if(rmb.getRtnCodeIsSuccess()) {
			Builder builder = BuilderFactory.getBuilder("OSB_BUILDER");
			// The file paths written in the previous step go to the builder, which puts the built
			// archive path in value1.
			String[] files = rmb.getRtnList1().
					toArray(new String[rmb.getRtnList1().size()]);
			rmb = builder.build(loginUser, workDir, files);
			
			if(rmb.getRtnCodeIsSuccess()) {

				try {
					// The project and interface directories are looked up by the development id
					// behind the deploy profiles; their Resources folder under the work directory
					// is moved into the version controller's repository.
					String devId = Deployer.getDeployDeveIDByProfiles(deployProfiles);
					String projDir = getProjDirByDevId(devId);
					String interfDir = getInterfDirByDevId(devId);

					String workPath=workDir+File.separator+projDir+File.separator+interfDir+File.separator+"Resources";
					versionControl.moveToRepo(projDir, workPath);

				} catch (Exception e) {
					DSGCLogger.error(this.getClass().getName(), e,"上传git时出错");
					rmb.setRtnCodeFailed();
					rmb.setRtnMsg("将Resource的目录push至git仓库中失败");
				}

				// Read from the same rmb that holds the build result, after the repository step.
				String jarFullPath = rmb.getRtnValue1();
				
				envCode = Deployer.getDeployEnvByProfiles(deployProfiles);
				// An empty or missing environment code means the profiles are invalid, so
				// deployment is skipped.
				if(envCode != null && !"".equals(envCode)) {
					Deployer dpl = new OsbDeployImpl(envCode);
					rmb = dpl.deploy(loginUser, deployProfiles, jarFullPath, deployDesc);
					// The deploy result's value1 is kept as the session id for the log.
					sessionId = rmb.getRtnValue1();
					
					//元数据部署
					MetaDataDeploy mdd = new MetaDataDeploy(envCode);
					// Metadata is deployed for servNo and the environment cache is refreshed after
					// every deploy here, even a failed one, because only envCode is checked.
					Map<String,String> paramMap = new HashMap<>();
					paramMap.put("servNo", servNo);
					mdd.deployMetaData(paramMap);
					
					//刷新环境缓存
					CacheStoreUtils.RefreshSpyEnvCache(envCode, "ALL", loginUser);
				} else {
					rmb.setRtnCodeFailed();
					rmb.setRtnMsg("无效的部署配置项！");
				}
			}
		}
		// The log is written on every path, with a null envCode or sessionId when the run stopped
		// before they were set.
		Deployer.saveDeployOperLog(servNo, loginUser, envCode, deployProfiles, vid, sessionId, rmb.getRtnCode(),rmb.getRtnMsg());
		return rmb;
	}

	/**
	 * Runs the same write, build and deploy sequence as deployService1, keyed by sgObjCode but
	 * without the repository push or the cache refresh; metadata is deployed only when the object
	 * is bound to a service number.
	 */
	public RtnMsgBean deployService(String loginUser, String sgObjCode,
								 String deployProfiles, String deployDesc) {
		String workDir = SVCTemplate.getSvcGenWorkDir();
		RtnMsgBean rmb = writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);

		String vid = rmb.getRtnValue1();
		String envCode = null;
		String sessionId = null;
		if(rmb.getRtnCodeIsSuccess()) {
			Builder builder = BuilderFactory.getBuilder("OSB_BUILDER");
			String[] files = rmb.getRtnList1().
					toArray(new String[rmb.getRtnList1().size()]);
			// The builder receives the paths of the files written by writeCodeToFileSystem and
			// returns the archive path in value1.
			rmb = builder.build(loginUser, workDir, files);

			if(rmb.getRtnCodeIsSuccess()) {
				String jarFullPath = rmb.getRtnValue1();

				envCode = Deployer.getDeployEnvByProfiles(deployProfiles);
				if(envCode != null && !"".equals(envCode)) {
					Deployer dpl = new OsbDeployImpl(envCode);
					// The deploy result replaces rmb, so a deploy failure is what gets logged and
					// returned; its value1 is the session id.
					rmb = dpl.deploy(loginUser, deployProfiles, jarFullPath, deployDesc);
					sessionId = rmb.getRtnValue1();

					// Metadata deployment does not touch rmb, so the returned status reflects the
					// deploy step only; a blank or null servNo skips it.
					String servNo = SVCTemplate.getBindingServNoBySgObjCode(sgObjCode);

					if(servNo != null && servNo.trim().length() > 0){
						//元数据部署
						MetaDataDeploy mdd = new MetaDataDeploy(envCode);
						Map<String,String> paramMap = new HashMap<>();
						paramMap.put("servNo", servNo);
						mdd.deployMetaData(paramMap);
					}

				} else {
					rmb.setRtnCodeFailed();
					rmb.setRtnMsg("无效的部署配置项！");
				}
			}
		}
		// Logged under sgObjCode on every path; envCode and sessionId stay null if the run ended
		// before deployment.
		Deployer.saveDeployOperLog(sgObjCode, loginUser, envCode, deployProfiles, vid, sessionId, rmb.getRtnCode(),rmb.getRtnMsg());
		return rmb;
	}
	
	/**
	 * Picks the template by the tmpl_code stored for sgObjCode, but loads its config by the
	 * development id behind the deploy profiles, then lets the template write the code files under
	 * workDir. The TMPL and MISC codes both use the IDE template. A missing code, including one
	 * lost to a database error, gives a failed result with its own message; exceptions are caught
	 * and returned as a failed result carrying the trace text.
	 */
	private RtnMsgBean writeCodeToFileSystem(String sgObjCode, String deployProfiles, String workDir) {
		RtnMsgBean rmb = new RtnMsgBean();
		
		String tmplCode = getCodeFileGenerateTmpl(sgObjCode);  
		try {
			if(tmplCode != null && tmplCode.length() > 0) {
				String deveId = SVCTemplate.getSvcGenIdByDeployProfiles(deployProfiles);
				TmplCntBean tcb = SVCTemplate.getSvcGenTmplCnt(null, deveId);
				if("OSB_SOAP_TMPL".equals(tmplCode)) { //SOAP Template
					SVCTemplate templ = new SoapServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_REST_TMPL".equals(tmplCode)) { //REST Template
					SVCTemplate templ = new RestServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_IDE_TMPL".equals(tmplCode)) { //IDE Template
					SVCTemplate templ = new IDEServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_RFC_TMPL".equals(tmplCode)) { //RFC Template
					SVCTemplate templ = new RFCServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_SA_TMPL".equals(tmplCode)) { //SA Component Template
					SVCTemplate templ = new SACmptCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_TMPL_TMPL".equals(tmplCode)) { //TMPL and MISC Template
					SVCTemplate templ = new IDEServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else if("OSB_MISC_TMPL".equals(tmplCode)) { //TMPL and MISC Template
					SVCTemplate templ = new IDEServCodeTmpl(tcb);
					rmb = templ.writeCodeToFileSystem(sgObjCode, deployProfiles, workDir);
				} else {
					rmb.setRtnCodeFailed();
					rmb.setRtnMsg("未找到对应的实现方式！");
				}
			} else {
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("获取实现方式报错！");
			}
		}catch (Exception e) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}
		return rmb;
	}

	/**
	 * 获取实现方式
	 * @param sgObjCode
	 * @return tmpl_code 实现方式
	 */
	private String getCodeFileGenerateTmpl(String sgObjCode) {

		// Runs statement 2 from SVCGenDBUtils with sgObjCode as its only parameter and returns the
		// tmpl_code of the first row. No row, or any exception, gives null, which
		// writeCodeToFileSystem reports as a failed lookup.
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRs = null;

		String tmplCode = null;
		try {
			//通过DSGC配置库获取实现方式
			conn = DSUtils.getDSGCDBConnect();
			queryPs = SVCGenDBUtils.getSQLPreparedStatement(conn, 2);
			queryPs.setString(1, sgObjCode);
			queryRs =  queryPs.executeQuery();
			if(queryRs.next()){
				tmplCode = queryRs.getString("tmpl_code");
			}
		} catch (Exception e){
			tmplCode = null;
		} finally {
			DSUtils.close(queryRs);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}
		return tmplCode;
	}

	//获取pj_dire
	private String getProjDirByDevId(String deveId) {
		// Returns PROJECT_DIRE for the development id; if several rows match, the loop keeps the
		// last one, and no rows or an SQLException give null. Only deployService1 calls this.
		String sql = "select PROJECT_DIRE from DSGC.DSGC_SVCGEN_TMPL where DEVE_ID = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		String projectDire = null;
		Connection connect = DSUtils.getDSGCDBConnect();
		try {
			ps = connect.prepareStatement(sql);
			ps.setString(1, deveId);
			resultSet = ps.executeQuery();
			while(resultSet.next()) {
				projectDire = resultSet.getString("PROJECT_DIRE");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DSUtils.close(ps);
			DSUtils.close(resultSet);
			DSUtils.close(connect);
		}
		return projectDire;
	}

	private String getInterfDirByDevId(String deveId) {
		// Same lookup as getProjDirByDevId, but for INTERFACE_DIRE, with the same last-row, no-row
		// and error behaviour.
		String sql = "select INTERFACE_DIRE from DSGC.DSGC_SVCGEN_TMPL where DEVE_ID = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		String projectDire = null;
		Connection connect = DSUtils.getDSGCDBConnect();
		try {
			ps = connect.prepareStatement(sql);
			ps.setString(1, deveId);
			resultSet = ps.executeQuery();
			while(resultSet.next()) {
				projectDire = resultSet.getString("INTERFACE_DIRE");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DSUtils.close(ps);
			DSUtils.close(resultSet);
			DSUtils.close(connect);
		}
		return projectDire;
	}

	/**
	 * 服务生成自定义设置输出API (用于JSON传参)
	 * @param loginUser
	 * @param sgObjCode
	 * @return RtnMsgBean object; failed with message if template code is not supported or an error occurs
	 */
	public RtnMsgBean generateServiceCustomization(String loginUser, String sgObjCode, Map<String, Object> paramMap) {
		Connection conn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRs = null;

		int tmplCodeFlag = -1;

		RtnMsgBean rmb = new RtnMsgBean();
		try {
			// Always loads the stored config, with no paramMap override as in generateServiceCode;
			// the same flag mapping decides the template.
			TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(null,sgObjCode);
			tmplCodeFlag = tcb.getTmplCodeFlag();
			if(tmplCodeFlag == 0) { //SOAP Template
				SVCTemplate templ = new SoapServCodeTmpl(tcb);
				rmb = templ.generateCustomization(sgObjCode);
			} else if(tmplCodeFlag == 1) { //REST Template
				SVCTemplate templ = new RestServCodeTmpl(tcb);
				rmb = templ.generateCustomization(sgObjCode);
			} else if(tmplCodeFlag == 2) { //IDE Template
				SVCTemplate templ = new IDEServCodeTmpl(tcb);
				rmb = templ.generateCustomization(sgObjCode);
			} else if(tmplCodeFlag == 3) { //RFC Template
				SVCTemplate templ = new RFCServCodeTmpl(tcb);
				rmb = templ.generateCustomization(sgObjCode);
			} else if(tmplCodeFlag == 51) { //SA component Template
				SVCTemplate templ = new SACmptCodeTmpl(tcb);
				rmb = templ.generateCustomization(sgObjCode);
			} else if(tmplCodeFlag == 71 || tmplCodeFlag == 101) { //TMPL and Misc Template
				SVCTemplate templ = new IDEServCodeTmpl(tcb); //2 IDE Template自动实现
				rmb = templ.generateCustomization(sgObjCode);
			} else {
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("未找到对应的实现方式！");
			}
		} catch (Exception e) {
			// Failures are logged with the sgObjCode and returned as a failed result carrying the
			// trace text.
			DSGCLogger.error("DSGC_SVCGEN", e, "generate service custom setting failed! sgObjCode:"+sgObjCode);
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
			return rmb;
		} finally {
			DSUtils.close(queryRs);
			DSUtils.close(queryPs);
			DSUtils.close(conn);
		}

		return rmb;
	}
	
	/**
	 * 解析IB URI列表
	 * @param sgObjCode
	 * @return
	 * @throws Exception
	 */
	public List<ServUriBean> resolveServIBUriList(String sgObjCode) throws Exception{
		// Exceptions, including the one a null config raises, reach the caller instead of being
		// wrapped in a result.
		TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(null, sgObjCode);
		int tmplCodeFlag = tcb.getTmplCodeFlag();
		if(tmplCodeFlag == 0) { //SOAP Template
			SVCTemplate templ = new SoapServCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		} else if(tmplCodeFlag == 1) { //REST Template
			SVCTemplate templ = new RestServCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		} else if(tmplCodeFlag == 2) { //IDE Template
			SVCTemplate templ = new IDEServCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		} else if(tmplCodeFlag == 3) { //RFC Template
			SVCTemplate templ = new RFCServCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		} else if(tmplCodeFlag == 51) { //SA Component Template
			SVCTemplate templ = new SACmptCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		} else if(tmplCodeFlag == 71 || tmplCodeFlag == 101) { //TMPL and MISC Template
			SVCTemplate templ = new IDEServCodeTmpl(tcb);
			return templ.resolveServIBUriList(sgObjCode);
		}else {
			// An unmapped flag returns null, not an empty list.
			return null;
		}
	}
	
	/**
	 * 获取web service wsdl definition 文件位置，以文件路径的方式返回
	 * @param sgObjCode
	 * @param ibUri
	 * @return
	 * @throws Exception
	 */
	public String getWsdlFileLocation(String sgObjCode, String ibUri) throws Exception {
		// Returns null when no config exists or its flag has no template; otherwise the template
		// resolves the root WSDL file path for the inbound URI.
		TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(null, sgObjCode);
		SVCTemplate tmpl = this.getInstance(tcb);
		if (null != tmpl){
			return tmpl.getRootWSDLFilePath(ibUri);
		}else{
			return null;
		}
	}
	
	/**
	 * 工厂方法，获取tmpl实例
	 * @param tcb
	 * @return
	 */
	private SVCTemplate getInstance(TmplCntBean tcb) {
		// Keep this mapping in step with the flag checks in the other dispatch methods; a null
		// config or an unknown flag gives null.
		if(tcb != null){
			int tmplCodeFlag = tcb.getTmplCodeFlag();
			if(tmplCodeFlag == 0) { //SOAP Template
				return new SoapServCodeTmpl(tcb);
			} else if(tmplCodeFlag == 1) { //REST Template
				return new RestServCodeTmpl(tcb);
			} else if(tmplCodeFlag == 2) { //IDE Template
				return new IDEServCodeTmpl(tcb);
			} else if(tmplCodeFlag == 3) { //RFC Template
				return new RFCServCodeTmpl(tcb);
			}  else if(tmplCodeFlag == 51) { //SA Component Template
				return new SACmptCodeTmpl(tcb);
			}else if(tmplCodeFlag == 71 || tmplCodeFlag == 101) { //TMPL and MISC Template
				return new IDEServCodeTmpl(tcb);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public SvcGenBasicInfoBean getCurrentSvcGenBasicInfo(String servNo) throws Exception {
		Connection dsgcConn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRes = null;
		
		// Only the first row is read, and the result stays null when servNo has no row. Exceptions
		// propagate, and the finally block still releases the result set, statement and
		// connection.
		SvcGenBasicInfoBean res = null;
		try {
			dsgcConn = DSUtils.getDSGCDBConnect();
			queryPs = SVCGenDBUtils.getSvcGenCurrentBasicInfoPs(dsgcConn);
			queryPs.setString(1, servNo);
			queryRes = queryPs.executeQuery();
			if(queryRes.next()) {
				res = new SvcGenBasicInfoBean();
				res.setServNo(queryRes.getString("serv_no"));
				res.setServName(queryRes.getString("serv_name"));
				res.setServSystemCode(queryRes.getString("sys_code"));
				res.setServSystemName(queryRes.getString("sys_name"));
				res.setTmplCode(queryRes.getString("tmpl_code"));
				res.setTmplCodeMeaning(queryRes.getString("tmpl_code_meaning"));
				res.setVcStat(queryRes.getString("vc_stat"));
				res.setVcStatMeaning(queryRes.getString("vc_stat_meaning"));
				res.setLastUpdateBy(queryRes.getString("last_updated_by"));
				res.setLastUpdatedDate(queryRes.getTimestamp("last_update_date"));
			}
		} finally {
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
			DSUtils.close(dsgcConn);
		}
		return res;
	}
	
	public List<CodeFileBean> getCurrentUsingSvcGenFiles(String sgObjCode) throws Exception {
		Connection dsgcConn = null;
		PreparedStatement queryPs = null;
		ResultSet queryRes = null;
		
		// One CodeFileBean per row, in the order the query returns them; an empty list means there
		// are no files, not that an error occurred.
		List<CodeFileBean> codeFileList = new ArrayList<CodeFileBean>();
		try {
			dsgcConn = DSUtils.getDSGCDBConnect();
			queryPs = SVCGenDBUtils.getCurrentUsingSvcGenFileListPs(dsgcConn);
			queryPs.setString(1, sgObjCode);
			queryRes = queryPs.executeQuery();
			while(queryRes.next()) {
				CodeFileBean res = new CodeFileBean();
				res.setFileNamePath(queryRes.getString("file_name"));
				res.setFileSuffix(queryRes.getString("file_suffix"));
				// The dp_code column is stored as the file's deploy-profiles flag.
				res.setDeployProfilesFlag(queryRes.getString("dp_code"));
				res.setFileContent(queryRes.getString("file_content"));
				res.setLastUpdateBy(queryRes.getString("last_updated_by"));
				res.setLastUpdatedDate(queryRes.getTimestamp("last_update_date"));
				codeFileList.add(res);
			}
		} finally {
			DSUtils.close(queryRes);
			DSUtils.close(queryPs);
			DSUtils.close(dsgcConn);
		}
		return codeFileList;
	}
	
	public List<DeployProfileBean> getServDeployProfileInfo(String sgObjCode) throws Exception {
		return Deployer.getServDeployProfileInfo(sgObjCode);
	}
	
	/**
	 * 禁止部署策略
	 * @param uid
	 * @param dpId
	 * @return
	 * @throws Exception
	 */
	public int disableDeployProfileByDpId(String uid, String dpId) throws Exception {
		return Deployer.disableDeployProfileByDpId(uid, dpId);
	}
	
	/**
	 * 更新服务生成配置
	 * @param loginUser
	 * @param conn
	 * @param tmpl
	 * @param reuseDeployProfile
	 * @throws Exception
	 */
	public void updateSvcGenConfig(String loginUser, Connection conn, TmplCntBean tmpl, boolean reuseDeployProfile) throws Exception{
		// The old config is read before the update, because afterwards its development id would be
		// overwritten. Deploy profiles of the old development id are disabled unless
		// reuseDeployProfile is true.
		TmplCntBean oldTmpl = SVCTemplate.getSvcGenTmplCntBySgObjCode(conn, tmpl.getSgObjCode());
		// The caller's connection is used for the read, the update and the disable, and this
		// method neither commits nor closes it.
		SVCTemplate.updateSvcGenTmplCnt(loginUser, conn, tmpl);
		// The disable is also skipped when there was no old config or it had no development id, as
		// on the first save for an sgObjCode.
		if(!reuseDeployProfile && oldTmpl != null && oldTmpl.getDeveId() != null){
			Deployer.disableDeployProfileByDeveId(loginUser, conn, oldTmpl.getDeveId());
		}
	}
	
	public String newRfcDeployProfile(String loginUser, String sgObjCode, 
			String dplName, String envCode, String jndiName)throws Exception{
		// This method and the static ones after it only delegate to Deployer with unchanged
		// arguments and return its result.
		return Deployer.newOsbRfcDeployProfile(loginUser, sgObjCode, dplName, envCode, jndiName);
	}
	
	public static String newOsbIdeDeployProfile(String loginUser, String sgObjCode, 
			String dplName, String envCode, String dplCust) throws Exception {
		return Deployer.newOsbIdeDeployProfile(loginUser, sgObjCode, dplName, envCode, dplCust);
	}
	
	public static String newOsbRestDeployProfile(String loginUser, String sgObjCode, 
			String dplName, String envCode,String bsUri, String saCode,Map<String,String> ohMap) 
					throws Exception {
		return Deployer.newOsbRestDeployProfile(loginUser, sgObjCode, dplName, envCode, bsUri, saCode, ohMap);
	}
	
	public static String newOsbSoapDeployProfile(String loginUser, String sgObjCode, 
			String dplName, String envCode, String bsUri, String saCode,Map<String,String> ohMap) 
					throws Exception {
		return Deployer.newOsbSoapDeployProfile(loginUser, sgObjCode, dplName, envCode, bsUri, saCode, ohMap);
	}

	public static String newOsbSaCmptDeployProfile(String loginUser, String sgObjCode,
												   String dplName, String envCode,
												   String saUN,String saPD) throws Exception {
		return Deployer.newOsbSaCmptDeployProfile(loginUser, sgObjCode, dplName, envCode, saUN, saPD);
	}
	
	/**
	 * 列出版本管理器中给定目录下的工程、目录、文件列表
	 * @param dirRelativePath - 目录相对于本地仓库的相对路径
	 * @return list of VC object bean
	 * @throws Exception
	 */
	public List<VCObjBean> listTeamRepositoryDir(
			String dirRelativePath, Set<String> filter, boolean filterType) throws Exception {
		// The controller's result replaces this empty list, so a null from listDirsAndFiles is
		// returned as null.
		List<VCObjBean> lst = new ArrayList<>();
		VersionController vc = VersionControllerFactory.getInstance();
		
		lst = vc.listDirsAndFiles(dirRelativePath, filter, filterType);
		
		if(lst != null) {
			Iterator<VCObjBean> iter = lst.iterator();
			while(iter.hasNext()) {
				VCObjBean vj = iter.next();
				String path = vj.getRelativePath();
				// Backslash separators are rewritten as forward slashes, so a\b\c.xml becomes
				// a/b/c.xml; each bean is changed in place.
				vj.setRelativePath(path.replaceAll("\\\\", "/"));
			}
		}
		
		return lst;
	}
	
	/**
	 * 镜像平台wsdl解析，其中uriUN和uriPD为代理账号和密码
	 * @param wsdlUri
	 * @param uriUN
	 * @param uriPD
	 * @return
	 */
	public WsdlParseBean parseSpyWSDL(String wsdlUri, String uriUN, String uriPD) {
		// Delegates to WsdlParserUtils with the given account and password.
		return WsdlParserUtils.parseWsdlByUri(wsdlUri, uriUN, uriPD);
	}
	
	/**
	 * 根据服务号,部署服务的元数据
	 * @param loginUser
	 * @param servNo
	 * @throws Exception 
	 */
	public RtnMsgBean deployServMetaDataByServNo(String loginUser, String servNo) throws Exception {
		// Starts as success, so an empty environment list returns success.
		RtnMsgBean rtn = RtnMsgBean.initSuccess();
		List<String> envList = Deployer.getServDeployedEnvListByServNo(servNo);
		Map<String,String> paramMap = new HashMap<>();
		paramMap.put("servNo", servNo);
		// Walks every environment the service is deployed in, reusing the one map that holds
		// servNo for each.
		Iterator<String> iter = envList.iterator();
		while(iter.hasNext()) {
			String envCode = iter.next();
			// Metadata goes only to environments other than the current one, but the cache is
			// refreshed for every environment the loop reaches.
			if(!EnvInfoHelper.isCurrentEnv(envCode)) {
				MetaDataDeploy mdd = new MetaDataDeploy(envCode);
				rtn = mdd.deployMetaData(paramMap);
				// The first failure stops the loop and is returned, and that environment's cache
				// is not refreshed.
				if(!rtn.getRtnCodeIsSuccess()) {
					return rtn;
				}
			}
			CacheStoreUtils.RefreshSpyEnvCache(envCode, "ALL", loginUser);
		}
		return rtn;
	}
	
	public String createSoapSgRequestSamle(String sgObjCode, String ibUri, String oper) throws Exception {
		String fileLocation = getWsdlFileLocation(sgObjCode, ibUri);
		// The path is turned into a file: URL so the sample helper can read the WSDL from disk.
		return SoapParamSampleHelper.createReqParamSample("file:"+fileLocation, oper);
	}
	public String createSoapSgResponseSamle(String sgObjCode, String ibUri, String oper) throws Exception {
		String fileLocation = getWsdlFileLocation(sgObjCode, ibUri);
		return SoapParamSampleHelper.createResParamSample("file:"+fileLocation, oper);
	}
	public String createSoapUrlRequestSamle(String wsdlUrl, String oper) throws Exception {
		// The WSDL URL is converted with a fixed account name and a password read from the
		// DSGC_RETRYER_PD property before the sample is built.
		URL wsdlFileURL = WsdlParserUtils.convertWsdlUrlNoAuth(wsdlUrl, "Retryer", FndPropertiesHelper.getPropertyValue("DSGC_RETRYER_PD"));
		return SoapParamSampleHelper.createReqParamSample(wsdlFileURL.toString(), oper);
	}
	public String createSoapUrlResponseSamle(String wsdlUrl, String oper) throws Exception {
		URL wsdlFileURL = WsdlParserUtils.convertWsdlUrlNoAuth(wsdlUrl, "Retryer", FndPropertiesHelper.getPropertyValue("DSGC_RETRYER_PD"));
		return SoapParamSampleHelper.createResParamSample(wsdlFileURL.toString(), oper);
	}
	
	/**
	 * 过滤指定环境中指定用户下未在ESB中发布的uri
	 * @param envCode
	 * @param loginUser
	 * @param uriList
	 * @return
	 * @throws Exception
	 */
	public Set<String> filterNoExistUriInESB(String envCode, String loginUser, List<String> uriList) throws Exception {
		// Builds environment info for envCode as loginUser, then lets ALSBProxy return the URIs
		// from uriList that are not found in that ESB.
		EnvInfoHelper env = EnvInfoHelper.specifyEnvInfo(envCode, loginUser);
		return ALSBProxy.filterNoExistInESB(env, uriList);
	}
	
	public static void main(String[]args) {
		// Manual check that resolves the WSDL path for a fixed sgObjCode and inbound URI and
		// prints a request sample for one operation; exceptions are only printed.
		ServiceGenerate s = new ServiceGenerate();
		try {
			String wsdlFile = s.getWsdlFileLocation("rfc1589183715690", 
						"/SAPDemoProj/Demo/PrdOrderCreateSoapPS");
			System.out.println(SoapParamSampleHelper.createReqParamSample("file:"+wsdlFile, "Z_WINCOS_PRODORD_CRT"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		System.out.println(UUID.randomUUID().toString());
	}
}
