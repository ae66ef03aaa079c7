// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.FaultType ($fault, an XMLBeans type):
// error code, reason and details, and the XML OSB writes for them.
package com.bea.wli.sb.context;

import org.apache.xmlbeans.XmlObject;

public class FaultType {

    private final String errorCode;
    private final String reason;
    private final XmlObject details;

    public FaultType(String errorCode, String reason, XmlObject details) {
        this.errorCode = errorCode;
        this.reason = reason;
        this.details = details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }

    public XmlObject getDetails() {
        return details;
    }

    public String xmlText() {
        // Values go in unescaped, and a null error code prints as null. XMLBeans escapes text.
        return "<con:fault xmlns:con=\"http://www.bea.com/wli/sb/context\"><con:errorCode>" + errorCode + "</con:errorCode>"
                + (reason == null ? "" : "<con:reason>" + reason + "</con:reason>")
                + (details == null ? "" : "<con:details>" + details.xmlText() + "</con:details>") + "</con:fault>";
    }
}
