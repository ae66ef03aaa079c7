// Stand-in for Oracle Service Bus' com.bea.wli.sb.services.dispatcher.DispatchContext: the member
// the project calls, the dispatch options of a request.
package com.bea.wli.sb.services.dispatcher;

public class DispatchContext {

    private final DispatchOptions options;

    public DispatchContext(DispatchOptions options) {
        this.options = options;
    }

    public DispatchOptions getOptions() {
        return options;
    }
}
