// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.EndpointType (an XMLBeans type): the XML
// of an endpoint, read by the project as text.
package com.bea.wli.sb.context;

public class EndpointType {

    private final String xml;

    public EndpointType(String xml) {
        this.xml = xml;
    }

    public String xmlText() {
        return xml;
    }
}
