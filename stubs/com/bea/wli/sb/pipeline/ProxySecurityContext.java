// Stand-in for Oracle Service Bus' com.bea.wli.sb.pipeline.ProxySecurityContext: a request's
// security context at a proxy service (its message context handler and the subjects the transport
// and the message authenticated).
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.security.spi.SecurityProviderMessageContextHandler;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class ProxySecurityContext {

    private final SecurityProviderMessageContextHandler routerContextHandler;
    private final AuthenticatedSubject inboundTransportSubject;
    private final AuthenticatedSubject messageLevelSubject;

    public ProxySecurityContext(SecurityProviderMessageContextHandler routerContextHandler,
            AuthenticatedSubject inboundTransportSubject, AuthenticatedSubject messageLevelSubject) {
        this.routerContextHandler = routerContextHandler;
        this.inboundTransportSubject = inboundTransportSubject;
        this.messageLevelSubject = messageLevelSubject;
    }

    public SecurityProviderMessageContextHandler getRouterContextHandler() {
        return routerContextHandler;
    }

    public AuthenticatedSubject getInboundTransportSubject() {
        return inboundTransportSubject;
    }

    public AuthenticatedSubject getMessageLevelSubject() {
        return messageLevelSubject;
    }
}
