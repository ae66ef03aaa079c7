// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): the definitions of one WSDL
// document, over a wsdl4j Definition.
package oracle.wsdl.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Definition;

public class Definitions {

    private final Definition def;

    public Definitions(Definition def) {
        this.def = def;
    }

    public String getTargetNamespaceURI() {
        return def.getTargetNamespace();
    }

    /** Services of this document by local name. */
    public Map<String, Service> getServices() {
        Map<String, Service> res = new LinkedHashMap<>();
        for (Object s : def.getServices().values()) {
            javax.wsdl.Service svc = (javax.wsdl.Service) s;
            res.put(svc.getQName().getLocalPart(), new Service(svc));
        }
        return res;
    }

    /** Port types of this document by local name. */
    public Map<String, PortType> getPortTypes() {
        Map<String, PortType> res = new LinkedHashMap<>();
        for (Object p : def.getPortTypes().values()) {
            javax.wsdl.PortType pt = (javax.wsdl.PortType) p;
            res.put(pt.getQName().getLocalPart(), new PortType(pt));
        }
        return res;
    }

    /** The binding of this document with the given local name, or null. */
    public Binding getBinding(String localName) {
        javax.wsdl.Binding b = def.getBinding(new javax.xml.namespace.QName(def.getTargetNamespace(), localName));
        return b == null ? null : new Binding(b);
    }

    /** The message of this document with the given local name, or null. */
    public Message getMessage(String localName) {
        javax.wsdl.Message m = def.getMessage(new javax.xml.namespace.QName(def.getTargetNamespace(), localName));
        return m == null || m.isUndefined() ? null : new Message(m);
    }
}
