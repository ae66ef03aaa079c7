// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.MessageContextType:
// only the members the project calls (Factory: see ReportingBeans).
package com.bea.wli.reporting;

import java.util.Calendar;

public interface MessageContextType {

    String getContentEncoding();

    EndpointType getInboundEndpoint();

    EndpointType getOutboundEndpoint();

    Calendar getTimestamp();

    OriginType getOrigin();

    String getLabels();

    void setContentEncoding(String contentEncoding);

    void setLabels(String labels);

    void setInboundEndpoint(EndpointType endpoint);

    void setOutboundEndpoint(EndpointType endpoint);

    void setFault(FaultType fault);

    void setOrigin(OriginType origin);

    void setTimestamp(Calendar timestamp);

    /** Makes a new, empty MessageContextType. */
    final class Factory {
        private Factory() {
        }

        public static MessageContextType newInstance() {
            return ReportingBeans.newInstance(MessageContextType.class);
        }
    }
}
