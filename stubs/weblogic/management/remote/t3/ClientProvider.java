/*
 * Stand-in for the t3 JMX client protocol of WebLogic (wljmxclient.jar / wlthint3client.jar, not
 * served by Maven Central). JMXConnectorFactory finds this class for the protocol "t3" under the
 * provider package "weblogic.management.remote" (as wls/utils/MBUtils asks). The connection does not
 * go over the network: it is this JVM's MBean server, on which LocalDomainMBeans serves the WebLogic
 * MBeans that the code reads.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class ClientProvider implements JMXConnectorProvider {

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        if (!"t3".equals(serviceURL.getProtocol())) {
            throw new MalformedURLException("Protocol not t3: " + serviceURL.getProtocol());
        }
        return new Connector(serviceURL);
    }

    /** A connection to the local JVM's WebLogic MBeans, usable between connect and close. */
    static class Connector implements JMXConnector {

        private final JMXServiceURL serviceURL;
        private boolean connected;

        Connector(JMXServiceURL serviceURL) {
            this.serviceURL = serviceURL;
        }

        @Override
        public void connect() throws IOException {
            connect(null);
        }

        @Override
        public synchronized void connect(Map<String, ?> env) throws IOException {
            // Reconnecting after close works here, while a JMX connector throws IOException once
            // closed.
            connected = true;
        }

        @Override
        public synchronized MBeanServerConnection getMBeanServerConnection() throws IOException {
            if (!connected) {
                throw new IOException("Not connected: " + serviceURL);
            }
            return LocalDomainMBeans.server();
        }

        @Override
        public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
            // Ignores the delegation subject that JMX would run the operations on behalf of.
            return getMBeanServerConnection();
        }

        @Override
        public synchronized void close() {
            connected = false;
        }

        @Override
        public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener listener) {
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback) {
        }

        @Override
        public String getConnectionId() {
            return serviceURL + " " + System.identityHashCode(this);
        }
    }
}
