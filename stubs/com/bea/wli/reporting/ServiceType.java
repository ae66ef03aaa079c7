// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.ServiceType:
// only the members the project calls.
package com.bea.wli.reporting;

public interface ServiceType {

    String getOperation();

    void setOperation(String operation);

    void setProviderName(String providerName);
}
