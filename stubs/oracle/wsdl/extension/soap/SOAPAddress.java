// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a port's soap:address.
package oracle.wsdl.extension.soap;

public class SOAPAddress {

    private final String location;

    public SOAPAddress(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
