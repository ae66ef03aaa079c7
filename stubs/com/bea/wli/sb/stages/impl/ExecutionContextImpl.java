// Stand-in for Oracle Service Bus' com.bea.wli.sb.stages.impl.ExecutionContextImpl: the context an
// expression runs in, the message context.
package com.bea.wli.sb.stages.impl;

import com.bea.wli.sb.context.MessageContext;

public class ExecutionContextImpl {

    private final MessageContext messageContext;

    public ExecutionContextImpl(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }
}
