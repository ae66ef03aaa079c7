// Stand-in for Oracle Service Bus' reporting API type com.bea.wli.reporting.StateType (an XMLBeans
// enumeration): the pipeline states a report comes from.
package com.bea.wli.reporting;

public interface StateType {

    enum Enum {
        REQUEST, RESPONSE, ERROR;

        /** The value of that name, null when there is none. */
        public static Enum forString(String s) {
            for (Enum e : values()) {
                if (e.name().equals(s)) {
                    return e;
                }
            }
            return null;
        }
    }
}
