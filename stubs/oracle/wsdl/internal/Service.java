// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a wsdl:service.
package oracle.wsdl.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class Service {

    private final javax.wsdl.Service svc;

    Service(javax.wsdl.Service svc) {
        this.svc = svc;
    }

    /** Ports by name. */
    public Map<String, Port> getPorts() {
        Map<String, Port> res = new LinkedHashMap<>();
        for (Object p : svc.getPorts().values()) {
            javax.wsdl.Port port = (javax.wsdl.Port) p;
            res.put(port.getName(), new Port(port, svc.getQName().getNamespaceURI()));
        }
        return res;
    }

    public Port getPort(String name) {
        javax.wsdl.Port port = svc.getPort(name);
        return port == null ? null : new Port(port, svc.getQName().getNamespaceURI());
    }
}
