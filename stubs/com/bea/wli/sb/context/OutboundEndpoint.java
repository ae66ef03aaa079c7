// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.OutboundEndpoint ($outbound).
package com.bea.wli.sb.context;

public class OutboundEndpoint extends Endpoint {

    public OutboundEndpoint(String name, ServiceInfo serviceInfo, TransportInfo transportInfo) {
        super(name, serviceInfo, transportInfo);
    }
}
