// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a wsdl:message.
package oracle.wsdl.internal;

import java.util.ArrayList;
import java.util.List;

public class Message {

    private final javax.wsdl.Message msg;

    Message(javax.wsdl.Message msg) {
        this.msg = msg;
    }

    /** The parts in document order. */
    public List<Part> getParts() {
        List<Part> res = new ArrayList<>();
        for (Object p : msg.getOrderedParts(null)) {
            res.add(new Part((javax.wsdl.Part) p));
        }
        return res;
    }
}
