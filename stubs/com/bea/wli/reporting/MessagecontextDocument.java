// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.MessagecontextDocument
// (an XMLBeans document type): only the members the project calls (Factory: see ReportingBeans).
package com.bea.wli.reporting;

public interface MessagecontextDocument {

    MessageContextType getMessagecontext();

    void setMessagecontext(MessageContextType messagecontext);

    /** Makes a new, empty MessagecontextDocument. */
    final class Factory {
        private Factory() {
        }

        public static MessagecontextDocument newInstance() {
            return ReportingBeans.newInstance(MessagecontextDocument.class);
        }
    }
}
