// Stand-in for Oracle Service Bus' com.bea.wli.sb.security.spi.SecurityProviderMessageContextHandler,
// the context handler of a message: its transport context and its transport headers.
package com.bea.wli.sb.security.spi;

import com.bea.wli.sb.transports.TransportMessageContext;

import java.util.Map;

public class SecurityProviderMessageContextHandler implements SecurityProviderContextHandler {

    private final TransportMessageContext transportMessageContext;
    private final Map<String, Object> headers;

    public SecurityProviderMessageContextHandler(TransportMessageContext transportMessageContext, Map<String, Object> headers) {
        this.transportMessageContext = transportMessageContext;
        this.headers = headers;
    }

    public TransportMessageContext getTransportMessageContext() {
        return transportMessageContext;
    }

    public Object getHeaderValue(String name) {
        return headers.get(name);
    }
}
