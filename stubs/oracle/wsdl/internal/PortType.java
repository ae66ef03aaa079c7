// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a wsdl:portType.
package oracle.wsdl.internal;

public class PortType {

    private final javax.wsdl.PortType pt;

    PortType(javax.wsdl.PortType pt) {
        this.pt = pt;
    }

    /** The operation with the given name, or null. */
    public Operation getOperation(String name) {
        javax.wsdl.Operation op = pt.getOperation(name, null, null);
        return op == null ? null : new Operation(op);
    }
}
