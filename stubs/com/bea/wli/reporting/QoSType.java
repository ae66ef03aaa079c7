// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.QoSType (an XMLBeans
// enumeration): the values the project sets.
package com.bea.wli.reporting;

public enum QoSType {
    BEST_EFFORT, EXACTLY_ONCE
}
