package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoRecordMetaData: the metadata of a dictionary
 * structure (also the line type of a table), named as in the SAP data dictionary.
 */
public class JCoRecordMetaData extends JCoMetaData {

    private final String name;

    JCoRecordMetaData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
