// Stand-in for Oracle Service Bus' com.bea.wli.sb.transports.TransportMessageContext: the member
// the project calls, the URI the message came in on.
package com.bea.wli.sb.transports;

import java.net.URI;

public class TransportMessageContext {

    private final URI uri;

    public TransportMessageContext(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }
}
