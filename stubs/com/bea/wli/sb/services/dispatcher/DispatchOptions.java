// Stand-in for the dispatch options of Oracle Service Bus' DispatchContext.getOptions() (the real
// type's name is not known here): the operation called and the request's context objects keyed by
// class name (e.g. the ProxySecurityContext, the WssMessageContext).
package com.bea.wli.sb.services.dispatcher;

import java.util.Map;

public class DispatchOptions {

    private final String operation;
    private final Map<String, Object> options;

    public DispatchOptions(String operation, Map<String, Object> options) {
        this.operation = operation;
        this.options = options;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
