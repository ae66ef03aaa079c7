// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.MessageContextType:
// only the members the project calls.
package com.bea.wli.reporting;

import java.util.Calendar;

public interface MessageContextType {

    String getContentEncoding();

    EndpointType getInboundEndpoint();

    EndpointType getOutboundEndpoint();

    Calendar getTimestamp();

    OriginType getOrigin();
}
