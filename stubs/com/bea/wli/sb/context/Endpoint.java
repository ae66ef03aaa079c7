// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.Endpoint ($inbound / $outbound): the
// endpoint's service and transport, and its XML form as OSB writes it.
package com.bea.wli.sb.context;

public abstract class Endpoint {

    private final String name;
    private final ServiceInfo serviceInfo;
    private final TransportInfo transportInfo;

    protected Endpoint(String name, ServiceInfo serviceInfo, TransportInfo transportInfo) {
        this.name = name;
        this.serviceInfo = serviceInfo;
        this.transportInfo = transportInfo;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public TransportInfo getTransportInfo() {
        return transportInfo;
    }

    /** The endpoint as the XML of $inbound / $outbound (namespace http://www.bea.com/wli/sb/context). */
    public EndpointType toXML() {
        // Name and operation go in unescaped, unlike XMLBeans, which escapes & and < in text.
        StringBuilder xml = new StringBuilder("<con:endpoint name=\"").append(name)
                .append("\" xmlns:con=\"http://www.bea.com/wli/sb/context\"><con:service>");
        if (serviceInfo != null && serviceInfo.getOperation() != null) {
            xml.append("<con:operation>").append(serviceInfo.getOperation()).append("</con:operation>");
        }
        xml.append("</con:service>");
        if (transportInfo != null) {
            xml.append(transportInfo.toXML());
        }
        return new EndpointType(xml.append("</con:endpoint>").toString());
    }
}
