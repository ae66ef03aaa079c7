// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a wsdl:port.
package oracle.wsdl.internal;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.wsdl.extensions.ExtensibilityElement;

import oracle.wsdl.extension.soap.SOAPAddress;

public class Port {

    private final javax.wsdl.Port port;
    private final String namespaceURI;

    Port(javax.wsdl.Port port, String namespaceURI) {
        this.port = port;
        this.namespaceURI = namespaceURI;
    }

    /** The port's name, in the namespace of its document. */
    public QName getName() {
        return new QName(new javax.xml.namespace.QName(namespaceURI, port.getName()));
    }

    /** The name of the port's binding. */
    public QName getBinding() {
        return port.getBinding() == null ? null : QName.of(port.getBinding().getQName());
    }

    /** The port's extension elements, grouped by element name ("{namespace}local"). */
    public Map<String, LinkedList<Object>> getExtensibilityElements() {
        Map<String, LinkedList<Object>> res = new LinkedHashMap<>();
        for (Object o : port.getExtensibilityElements()) {
            ExtensibilityElement ee = (ExtensibilityElement) o;
            Object el = ee;
            if (ee instanceof javax.wsdl.extensions.soap.SOAPAddress) {
                el = new SOAPAddress(((javax.wsdl.extensions.soap.SOAPAddress) ee).getLocationURI());
            }
            res.computeIfAbsent(ee.getElementType().toString(), k -> new LinkedList<>()).add(el);
        }
        return res;
    }
}
