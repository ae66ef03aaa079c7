package com.minedex.dsgc.mq;

import org.apache.activemq.broker.BrokerService;

/**
 * The tests' ActiveMQ: the embedded broker of activemq-broker, in memory, on 127.0.0.1, started
 * once per test JVM.
 */
public final class ActiveMQBroker {

    private static String url;

    /**
     * Starts the broker if not yet started and returns its URL. Its port is the one the pom
     * reserved, which the pom also names in REPORT_WLS_JMS_SERVER.
     */
    public static synchronized String start() throws Exception {
        // Later calls return the same URL, and synchronized keeps concurrent callers to one
        // broker.
        if (url != null) {
            return url;
        }
        BrokerService broker = new BrokerService();
        broker.setBrokerName("dsgc-test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setAdvisorySupport(false);
        // Without the property the port is 0, so the system picks it. The URL is read only after
        // start.
        broker.addConnector("tcp://127.0.0.1:" + Integer.getInteger("dsgc.test.activemq.port", 0));
        broker.start();
        broker.waitUntilStarted();
        // This hook is the broker's only stop, run when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                broker.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        return url;
    }
}
