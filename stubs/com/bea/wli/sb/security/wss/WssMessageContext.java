// Stand-in for Oracle Service Bus' com.bea.wli.sb.security.wss.WssMessageContext: the member the
// project calls, the operation of a WS-Security message.
package com.bea.wli.sb.security.wss;

public class WssMessageContext {

    private final String operation;

    public WssMessageContext(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
