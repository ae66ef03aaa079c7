// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.ServiceInfo: the service an endpoint
// belongs to and the operation called.
package com.bea.wli.sb.context;

import com.bea.wli.config.Ref;

public class ServiceInfo {

    private final Ref serviceProvider;
    private final String operation;

    public ServiceInfo(Ref serviceProvider, String operation) {
        this.serviceProvider = serviceProvider;
        this.operation = operation;
    }

    public Ref getServiceProvider() {
        return serviceProvider;
    }

    public String getOperation() {
        return operation;
    }
}
