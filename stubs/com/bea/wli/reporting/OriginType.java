// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.OriginType:
// only the members the project calls (the state is read through toString()).
package com.bea.wli.reporting;

public interface OriginType {

    Object getState();

    String getNode();

    String getPipeline();

    String getStage();
}
