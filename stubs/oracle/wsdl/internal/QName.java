// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a qualified name.
package oracle.wsdl.internal;

public class QName {

    private final String namespaceURI;
    private final String localName;

    public QName(javax.xml.namespace.QName qn) {
        this.namespaceURI = qn.getNamespaceURI();
        this.localName = qn.getLocalPart();
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    /** Null for a null name. */
    static QName of(javax.xml.namespace.QName qn) {
        return qn == null ? null : new QName(qn);
    }
}
