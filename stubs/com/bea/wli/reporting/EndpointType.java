// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.EndpointType:
// only the members the project calls.
package com.bea.wli.reporting;

public interface EndpointType {

    String getName();

    ServiceType getService();

    TransportType getTransport();
}
