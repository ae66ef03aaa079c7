/*
 * Stand-in for the Oracle Service Bus MBeans of a WebLogic domain runtime MBean server (OSB's
 * management API, not served), registered on this JVM's MBean server by LocalDomainMBeans: the
 * SessionManagement MBean, one ALSBConfiguration MBean per open session, and for each activated
 * proxy service a ResourceConfigurationMBean whose Configuration holds its transport URL. A session
 * takes an uploaded configuration jar and imports the entries of the plan (a proxy service must be
 * well-formed XML, its URL is endpointConfig/URI/value, else it is reported as failed); activating
 * the session makes its proxy services this OSB's configuration, discarding it drops them.
 */
package weblogic.management.remote.t3;

import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.sb.management.configuration.ALSBConfigurationMBean;
import com.bea.wli.sb.management.configuration.SessionManagementMBean;
import com.bea.wli.sb.management.importexport.ALSBImportPlan;
import com.bea.wli.sb.management.importexport.ALSBJarInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.xml.parsers.DocumentBuilderFactory;

public class LocalOsbMBeans {

    private static final String TRANSPORTS_NS = "http://www.bea.com/wli/sb/transports";

    public interface ResourceConfigurationMBean {
        CompositeData getConfiguration();
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Registers the SessionManagement MBean, unless registered. */
    static void register(MBeanServer mbs) throws Exception {
        LocalDomainMBeans.register(mbs, "com.bea:Name=" + SessionManagementMBean.NAME + ",Type=" + SessionManagementMBean.TYPE,
                SessionManagementMBean.class, new SessionManagement(mbs));
    }

    private static ObjectName configName(String session) throws Exception {
        return new ObjectName("com.bea:Name=" + ALSBConfigurationMBean.NAME + "." + session + ",Type=" + ALSBConfigurationMBean.TYPE);
    }

    static class SessionManagement implements SessionManagementMBean {

        private final MBeanServer mbs;

        SessionManagement(MBeanServer mbs) {
            this.mbs = mbs;
        }

        public void createSession(String session) throws Exception {
            Session s = new Session();
            if (SESSIONS.putIfAbsent(session, s) != null) {
                throw new IllegalStateException("Session already exists: " + session);
            }
            mbs.registerMBean(new StandardMBean(s, ALSBConfigurationMBean.class), configName(session));
        }

        public void activateSession(String session, String description) throws Exception {
            for (Map.Entry<String, String> proxy : close(session).proxies.entrySet()) {
                ObjectName on = new ObjectName("com.bea:Name=ProxyService$" + proxy.getKey().replace('/', '$') + ",Type=ResourceConfigurationMBean");
                if (mbs.isRegistered(on)) {
                    mbs.unregisterMBean(on);
                }
                CompositeData cfg = configuration(proxy.getValue());
                // Carries only the transport URL, where OSB's configuration of a proxy service
                // holds much more.
                mbs.registerMBean(new StandardMBean((ResourceConfigurationMBean) () -> cfg, ResourceConfigurationMBean.class), on);
            }
        }

        public void discardSession(String session) throws Exception {
            close(session);
        }

        private Session close(String session) throws Exception {
            Session s = SESSIONS.remove(session);
            if (s == null) {
                throw new IllegalStateException("No such session: " + session);
            }
            mbs.unregisterMBean(configName(session));
            return s;
        }
    }

    /** Configuration / transport-configuration / url, as OSB describes a proxy service. */
    static CompositeData configuration(String url) throws Exception {
        CompositeType transport = new CompositeType("transport-configuration", "transport", new String[]{"url"},
                new String[]{"url"}, new OpenType<?>[]{SimpleType.STRING});
        CompositeType cfg = new CompositeType("Configuration", "proxy service", new String[]{"transport-configuration"},
                new String[]{"transport"}, new OpenType<?>[]{transport});
        return new CompositeDataSupport(cfg, Map.of("transport-configuration", new CompositeDataSupport(transport, Map.of("url", url))));
    }

    /** A session's ALSBConfiguration MBean: the uploaded jar and the proxy services imported from it. */
    static class Session implements ALSBConfigurationMBean {

        private byte[] jar;

        /** Proxy service path (no suffix) -> URL. */
        final Map<String, String> proxies = new HashMap<>();

        public void uploadJarFile(byte[] data) {
            jar = data;
        }

        public ALSBJarInfo getImportJarInfo() throws Exception {
            return new ALSBJarInfo(new ArrayList<>(entries().keySet()));
        }

        public ImportResult importUploaded(ALSBImportPlan plan) throws Exception {
            Map<String, String> failed = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> e : entries().entrySet()) {
                String name = e.getKey();
                // Only .proxy entries in the plan are imported, and other resources are skipped
                // without a failure, where OSB imports every resource type.
                if (plan.getResources().contains(name) && name.endsWith(".proxy")) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        dbf.setNamespaceAware(true);
                        String url = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(e.getValue()))
                                .getElementsByTagNameNS(TRANSPORTS_NS, "URI").item(0).getTextContent().trim();
                        proxies.put(name.substring(0, name.lastIndexOf('.')), url);
                    } catch (Exception ex) {
                        failed.put(name, String.valueOf(ex));
                    }
                }
            }
            return new ImportResult(failed);
        }

        /** The jar's resources (META-INF left out): path -> content. */
        private Map<String, byte[]> entries() throws Exception {
            Map<String, byte[]> res = new LinkedHashMap<>();
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                        res.put(e.getName(), zin.readAllBytes());
                    }
                }
            }
            return res;
        }
    }
}
