package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoException (SAP JCo is not served by any public
 * registry): the checked exception of a failed call, carrying JCo's error group and key.
 */
public class JCoException extends Exception {

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    public static final int JCO_ERROR_RESOURCE = 106;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

    public JCoException(int group, String key, String message) {
        super("(" + group + ") " + key + ": " + message);
    }
}
