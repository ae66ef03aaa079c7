// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.InboundEndpoint ($inbound).
package com.bea.wli.sb.context;

public class InboundEndpoint extends Endpoint {

    public InboundEndpoint(String name, ServiceInfo serviceInfo, TransportInfo transportInfo) {
        super(name, serviceInfo, transportInfo);
    }
}
