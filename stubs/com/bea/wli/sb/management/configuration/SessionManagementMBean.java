// Stand-in for the OSB management API (com.bea.wli.sb.management, Oracle Service Bus), which is
// not served: the session MBean's members the project calls.
package com.bea.wli.sb.management.configuration;

public interface SessionManagementMBean {

    String NAME = "SessionManagement";
    String TYPE = "com.bea.wli.sb.management.configuration.SessionManagementMBean";

    void createSession(String session) throws Exception;

    void activateSession(String session, String description) throws Exception;

    void discardSession(String session) throws Exception;
}
