// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.EndpointType:
// only the members the project calls (Factory: see ReportingBeans).
package com.bea.wli.reporting;

public interface EndpointType {

    String getName();

    ServiceType getService();

    TransportType getTransport();

    void setName(String name);

    ServiceType addNewService();

    TransportType addNewTransport();

    /** Makes a new, empty EndpointType. */
    final class Factory {
        private Factory() {
        }

        public static EndpointType newInstance() {
            return ReportingBeans.newInstance(EndpointType.class);
        }
    }
}
