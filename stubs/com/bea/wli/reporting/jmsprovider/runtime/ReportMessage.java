// Stand-in for Oracle Service Bus' reporting message com.bea.wli.reporting.jmsprovider.runtime.ReportMessage,
// the object a reporting JMS ObjectMessage carries: its metadata (a MessagecontextDocument) and the
// payload as text, XML or bytes. The host builds it; the project reads it.
package com.bea.wli.reporting.jmsprovider.runtime;

import java.io.Serializable;

import org.apache.xmlbeans.XmlObject;

public class ReportMessage implements Serializable {

    private final Object metadata;
    private final String strPayload;
    private final XmlObject xmlPayload;
    private final byte[] binPayload;

    public ReportMessage(Object metadata, String strPayload, XmlObject xmlPayload, byte[] binPayload) {
        this.metadata = metadata;
        this.strPayload = strPayload;
        this.xmlPayload = xmlPayload;
        this.binPayload = binPayload;
    }

    public Object getMetadata() {
        return metadata;
    }

    public String getStrPayload() {
        return strPayload;
    }

    public XmlObject getXmlPayload() {
        return xmlPayload;
    }

    public byte[] getBinPayload() {
        return binPayload;
    }
}
