// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.ModeType (an XMLBeans
// enumeration): the values the project sets.
package com.bea.wli.reporting;

public enum ModeType {
    REQUEST, REQUEST_RESPONSE
}
