// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.OriginType:
// only the members the project calls (the state is read through toString(); Factory: see ReportingBeans).
package com.bea.wli.reporting;

public interface OriginType {

    Object getState();

    String getNode();

    String getPipeline();

    String getStage();

    void setState(StateType.Enum state);

    void setNode(String node);

    void setPipeline(String pipeline);

    void setStage(String stage);

    /** Makes a new, empty OriginType. */
    final class Factory {
        private Factory() {
        }

        public static OriginType newInstance() {
            return ReportingBeans.newInstance(OriginType.class);
        }
    }
}
