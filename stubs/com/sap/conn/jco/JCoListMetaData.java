package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoListMetaData: the metadata of a parameter list.
 */
public class JCoListMetaData extends JCoMetaData {

    public boolean isOptional(int index) {
        return fields.get(index).optional;
    }
}
