/*
 * Deploys an OSB configuration jar to one environment over WebLogic JMX. One session is created
 * with a unique name and the jar is uploaded into it. The jar is imported with its default plan,
 * and the session is then activated only if nothing failed; on a failed import or an exception it
 * is discarded. The JMX connection is opened per call and closed on every path once it exists. The
 * outcome is reported in a RtnMsgBean rather than thrown.
 */
package com.minedex.dsgc.svcgen.dpl.impl;

import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.sb.management.configuration.ALSBConfigurationMBean;
import com.bea.wli.sb.management.configuration.SessionManagementMBean;
import com.bea.wli.sb.management.importexport.ALSBImportPlan;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.svcgen.dpl.Deployer;
import com.minedex.dsgc.wls.utils.MBUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * 通过 WebLogic JMX(t3) 将OSB配置包发布到指定环境：创建会话、上传并导入配置包、激活会话
 */
public class OsbDeployImpl extends Deployer {

	public OsbDeployImpl(String envCode) {
		super(envCode);
	}

	/**
	 * 发布成功时 rtnValue1 为OSB会话名称
	 */
	@Override
	public RtnMsgBean doDeploy(String loginUser, String sourFilePath, String deployDesc) {
		RtnMsgBean rmb = new RtnMsgBean();
		EnvInfoHelper env = EnvInfoHelper.specifyEnvInfo(curEnvCode, loginUser);
		JMXConnector jmxConn = MBUtils.getJMXConnector(env);
		// Without a connection no session is created, so the method can return at once with
		// nothing to clean up.
		if (jmxConn == null) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg("jmx connection create failed! env:" + curEnvCode);
			return rmb;
		}
		// Unique per user and millisecond, e.g. user "alice" at time 1000 gives "DSGC_alice_1000";
		// the same name ties the config proxy below to this session.
		String sessionName = "DSGC_" + loginUser + "_" + System.currentTimeMillis();
		// Declared outside the try so the catch block can discard the session, and left null until
		// the proxy exists so a failure before that skips the discard.
		SessionManagementMBean sm = null;
		try {
			MBeanServerConnection mbs = jmxConn.getMBeanServerConnection();
			sm = JMX.newMBeanProxy(mbs, new ObjectName("com.bea:Name=" + SessionManagementMBean.NAME
					+ ",Type=" + SessionManagementMBean.TYPE), SessionManagementMBean.class);
			sm.createSession(sessionName);
			// The MBean name includes the session name, so uploads and imports change only this
			// session, not the running configuration.
			ALSBConfigurationMBean alsb = JMX.newMBeanProxy(mbs, new ObjectName("com.bea:Name="
					+ ALSBConfigurationMBean.NAME + "." + sessionName + ",Type=" + ALSBConfigurationMBean.TYPE),
					ALSBConfigurationMBean.class);
			// The whole jar is read into memory before upload.
			alsb.uploadJarFile(Files.readAllBytes(Paths.get(sourFilePath)));
			ALSBImportPlan plan = alsb.getImportJarInfo().getDefaultImportPlan();
			ImportResult res = alsb.importUploaded(plan);
			// A null or empty failure list counts as success; only then is the session activated
			// with deployDesc as its description.
			if (res.getFailed() == null || res.getFailed().isEmpty()) {
				sm.activateSession(sessionName, deployDesc);
				rmb.setRtnCodeSuccess();
				rmb.setRtnMsg("deploy success");
				rmb.setRtnValue1(sessionName);
			} else {
				// Discarding drops every change of the failed import, so nothing partial is left
				// in the session.
				sm.discardSession(sessionName);
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("import failed:" + res.getFailed());
			}
		} catch (Exception e) {
			// 会话未激活时丢弃
			try {
				// Errors from the discard are swallowed so the caller sees the original
				// exception's details rather than the cleanup error.
				if (sm != null) sm.discardSession(sessionName);
			} catch (Exception ignore) {
			}
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		} finally {
			// Runs on success, failure and exception alike, after the session has been activated
			// or discarded.
			MBUtils.close(jmxConn);
		}
		return rmb;
	}
}
