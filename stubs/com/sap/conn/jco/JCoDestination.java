package com.sap.conn.jco;

import java.util.Properties;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoDestination: a destination reaches the SAP system at
 * its application server host (jco.client.ashost) on each use.
 */
public class JCoDestination {

    private final Properties props;

    JCoDestination(Properties props) {
        this.props = props;
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository(reach());
    }

    /**
     * Only the host is checked here, while JCo's ping also logs on to the system.
     */
    public void ping() throws JCoException {
        reach();
    }

    SapSystem reach() throws JCoException {
        return SapSystem.at(props.getProperty("jco.client.ashost"), props.getProperty("jco.client.sysnr"));
    }
}
