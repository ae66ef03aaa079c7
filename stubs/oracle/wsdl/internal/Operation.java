// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar): a portType operation.
package oracle.wsdl.internal;

public class Operation {

    private final javax.wsdl.Operation op;

    Operation(javax.wsdl.Operation op) {
        this.op = op;
    }

    /** The input, or null. */
    public MessageRef getInput() {
        return op.getInput() == null ? null : new MessageRef(op.getInput().getMessage());
    }

    /** The output, or null. */
    public MessageRef getOutput() {
        return op.getOutput() == null ? null : new MessageRef(op.getOutput().getMessage());
    }

    /** An operation's input or output: the name of its message. */
    public static class MessageRef {
        private final javax.wsdl.Message msg;

        MessageRef(javax.wsdl.Message msg) {
            this.msg = msg;
        }

        public QName getMessage() {
            return msg == null ? null : QName.of(msg.getQName());
        }
    }
}
