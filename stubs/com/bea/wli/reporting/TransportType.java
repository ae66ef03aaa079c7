// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.TransportType:
// only the members the project calls.
package com.bea.wli.reporting;

public interface TransportType {

    String getUri();

    void setUri(String uri);

    void setMode(ModeType mode);

    void setQualityOfService(QoSType qualityOfService);
}
