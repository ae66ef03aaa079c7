/*
 * Opens a JMX connection to a WebLogic domain runtime MBean server over the t3 protocol, using the
 * admin host, port, user and password held in an EnvInfoHelper. The two overloads that take a
 * login user first look up the environment info (the current one, or the one named by an
 * environment code) and then hand it to the EnvInfoHelper overload. Every failure is logged and
 * returns null rather than throwing, so callers must check for null and pass the connector to
 * close when done.
 */
package com.minedex.dsgc.wls.utils;

import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class MBUtils {

	public static final String PROTOCEL = "t3";
	public static final String JNDI_ROOT = "/jndi/weblogic.management.mbeanservers.domainruntime";

	/**
	 * 
	 * description: 获取当前环境的weblogic连接
	 * @return
	 * JMXConnector
	 */
	public static JMXConnector getCurrentEnvJMXConnector(String loginUser) {
		EnvInfoHelper env = EnvInfoHelper.currentEnvInfo(loginUser);
		return getJMXConnector(env);
	}

	/**
	 * 
	 * description: 获取指定环境的weblogic连接
	 * @return
	 * JMXConnector
	 */
	public static JMXConnector getJMXConnector(String envCode,String loginUser) {
		// A null environment code returns null straight away, without any environment lookup.
		if(envCode == null) return null;
		EnvInfoHelper env = EnvInfoHelper.specifyEnvInfo(envCode,loginUser);
		return getJMXConnector(env);
	}

	/**
	 * 
	 * description: 根据环境信息创建JMX连接
	 * @param env 环境信息
	 * @return
	 * JMXConnector
	 */
	public static JMXConnector getJMXConnector(EnvInfoHelper env) {
		JMXConnector jmxConn = null;
		try {
			// Integer.parseInt throws on a null or non-numeric port; the catch below logs it and
			// the method returns null.
			JMXServiceURL serviceURL = new JMXServiceURL(PROTOCEL, env.getEnvAdminIp(), Integer.parseInt(env.getEnvAdminPort()), JNDI_ROOT);
			Hashtable<String, String> h = new Hashtable<>();
			h.put(Context.SECURITY_PRINCIPAL, env.getEnvUser());
			h.put(Context.SECURITY_CREDENTIALS, env.getEnvPD());
			// Connects only when both user and password are non-empty; otherwise it logs the user
			// name and returns null without any network call.
			if (env.getEnvUser() != null && env.getEnvUser().length() > 0 && env.getEnvPD() != null
					&& env.getEnvPD().length() > 0) {
				// This standard JMX key tells JMXConnectorFactory which package supplies the
				// connector for the t3 protocol.
				h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
				jmxConn = JMXConnectorFactory.connect(serviceURL, h);
			} else {
				DSGCLogger.error("DSGC_API", null,"invalid access user info :the user name is [" + env.getEnvUser() + "]");
			}
		} catch (Exception e) {
			DSGCLogger.error("DSGC_API",e,"jmx connection create failed!");
		}
		return jmxConn;
	}

	public static void close(JMXConnector jmxConn) {
		try {
			// A null connector is ignored, and an IOException on close is swallowed so cleanup
			// never throws.
			if(jmxConn != null)	jmxConn.close();
		} catch (IOException ignored) {
		}
	}

}
