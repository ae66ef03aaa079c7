// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.FaultType:
// only the members the project calls (Factory: see ReportingBeans).
package com.bea.wli.reporting;

import org.apache.xmlbeans.XmlObject;

public interface FaultType {

    void setErrorCode(String errorCode);

    void setReason(String reason);

    void setDetails(XmlObject details);

    /** Makes a new, empty FaultType. */
    final class Factory {
        private Factory() {
        }

        public static FaultType newInstance() {
            return ReportingBeans.newInstance(FaultType.class);
        }
    }
}
