// Stand-in for the OSB management API (com.bea.wli.sb.management, Oracle Service Bus), which is
// not served: the configuration MBean's members the project calls.
package com.bea.wli.sb.management.configuration;

import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.sb.management.importexport.ALSBImportPlan;
import com.bea.wli.sb.management.importexport.ALSBJarInfo;

public interface ALSBConfigurationMBean {

    /** A session's MBean is named NAME + "." + session name. */
    String NAME = "ALSBConfiguration";
    String TYPE = "com.bea.wli.sb.management.configuration.ALSBConfigurationMBean";

    void uploadJarFile(byte[] data) throws Exception;

    ALSBJarInfo getImportJarInfo() throws Exception;

    ImportResult importUploaded(ALSBImportPlan plan) throws Exception;
}
