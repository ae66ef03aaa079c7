// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a message part.
package oracle.wsdl.internal;

public class Part {

    private final javax.wsdl.Part part;

    Part(javax.wsdl.Part part) {
        this.part = part;
    }

    /** The element the part names, or null for a type part. */
    public QName getElement() {
        return QName.of(part.getElementName());
    }
}
