// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.MessagecontextDocument
// (an XMLBeans document type): only the member the project calls.
package com.bea.wli.reporting;

public interface MessagecontextDocument {

    MessageContextType getMessagecontext();
}
