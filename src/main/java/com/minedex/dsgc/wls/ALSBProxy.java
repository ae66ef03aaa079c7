/*
 * Answers which of a list of URIs has no proxy service in an environment's OSB. It opens a JMX
 * connection to that environment, reads the transport URL of every proxy service configuration
 * MBean, and then filters the given list against those URLs. The connection is closed whatever the
 * outcome.
 */
package com.minedex.dsgc.wls;

import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.wls.utils.MBUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

/**
 * OSB代理服务查询
 */
public class ALSBProxy {

	/**
	 * OSB代理服务的资源配置MBean
	 */
	public static final String PROXY_CFG_MBEANS = "com.bea:Name=ProxyService$*,Type=ResourceConfigurationMBean,*";

	/**
	 * 返回指定环境的OSB中没有代理服务的URI
	 * @param env 环境信息
	 * @param uriList 待检查的URI
	 * @return 未在ESB中发布的URI
	 */
	public static Set<String> filterNoExistInESB(EnvInfoHelper env, List<String> uriList) throws Exception {
		JMXConnector jmxConn = MBUtils.getJMXConnector(env);
		if (jmxConn == null) {
			// Unlike the deployer, this query reports a missing connection by throwing.
			throw new Exception("jmx connection create failed! env:" + env.getSpyEnvCode());
		}
		try {
			MBeanServerConnection mbs = jmxConn.getMBeanServerConnection();
			// 代理服务的URI：Configuration/transport-configuration/url
			Set<String> esbUris = new HashSet<>();
			// The wildcard pattern matches every proxy service's resource configuration MBean.
			for (ObjectName on : mbs.queryNames(new ObjectName(PROXY_CFG_MBEANS), null)) {
				CompositeData cfg = (CompositeData) mbs.getAttribute(on, "Configuration");
				CompositeData transCfg = (CompositeData) cfg.get("transport-configuration");
				// Each URL is read from the composite Configuration attribute, under
				// transport-configuration.
				esbUris.add((String) transCfg.get("url"));
			}
			// LinkedHashSet keeps the input order and drops duplicates; e.g. ["/a","/b","/a"] with
			// "/b" deployed returns ["/a"].
			Set<String> res = new LinkedHashSet<>();
			for (String uri : uriList) {
				if (!esbUris.contains(uri)) {
					res.add(uri);
				}
			}
			return res;
		} finally {
			MBUtils.close(jmxConn);
		}
	}
}
