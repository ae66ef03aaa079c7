// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.MessageContext, the message context a
// pipeline runs on ($inbound, $outbound, $header, $body, $fault, the user variables): the members
// the project calls, and what the host sets. Variables may hold any object.
package com.bea.wli.sb.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.xmlbeans.XmlObject;

public class MessageContext {

    private final String messageId;
    private final InboundEndpoint inbound;
    private OutboundEndpoint outbound;
    private XmlObject header;
    private XmlObject body;
    private FaultType fault;
    private final Map<String, Object> variables = new HashMap<String, Object>();
    /** Held while a step's expressions read the context (see RuntimeLockManager). */
    public final ReentrantLock lock = new ReentrantLock();

    public MessageContext(String messageId, InboundEndpoint inbound, XmlObject header, XmlObject body) {
        this.messageId = messageId;
        this.inbound = inbound;
        this.header = header;
        this.body = body;
    }

    public String getMessageId() {
        return messageId;
    }

    public InboundEndpoint getInbound() {
        return inbound;
    }

    public OutboundEndpoint getOutbound() {
        return outbound;
    }

    public void setOutbound(OutboundEndpoint outbound) {
        this.outbound = outbound;
    }

    public XmlObject getHeader() {
        return header;
    }

    public XmlObject getBody() {
        return body;
    }

    public void setBody(XmlObject body) {
        this.body = body;
    }

    public FaultType getFault() {
        return fault;
    }

    public void setFault(FaultType fault) {
        this.fault = fault;
    }

    public Object getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, Object value) {
        variables.put(name, value);
    }
}
