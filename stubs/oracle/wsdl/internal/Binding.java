// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a wsdl:binding.
package oracle.wsdl.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class Binding {

    private final javax.wsdl.Binding binding;

    Binding(javax.wsdl.Binding binding) {
        this.binding = binding;
    }

    /** The binding's operations by name. */
    public Map<String, Object> getBindingOperations() {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Object o : binding.getBindingOperations()) {
            javax.wsdl.BindingOperation bo = (javax.wsdl.BindingOperation) o;
            res.put(bo.getName(), bo);
        }
        return res;
    }
}
