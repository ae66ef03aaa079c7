package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoMetaData: the fields of a parameter list or
 * structure, each with its ABAP type, its length (characters or digits; bytes for BCD and RAW),
 * its decimals and, for structures and tables, the metadata of the structure or table line.
 */
public class JCoMetaData {

    public static final int TYPE_CHAR = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_BCD = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_BYTE = 4;
    public static final int TYPE_NUM = 6;
    public static final int TYPE_FLOAT = 7;
    public static final int TYPE_INT = 8;
    public static final int TYPE_STRUCTURE = 17;
    public static final int TYPE_STRING = 29;
    public static final int TYPE_XSTRING = 30;
    public static final int TYPE_TABLE = 99;

    final List<Field> fields = new ArrayList<>();

    static final class Field {
        String name;
        int type;
        int length;
        int decimals;
        boolean optional;
        JCoRecordMetaData record;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getName(int index) {
        return fields.get(index).name;
    }

    public int getType(int index) {
        return fields.get(index).type;
    }

    public int getLength(int index) {
        return fields.get(index).length;
    }

    public int getDecimals(int index) {
        return fields.get(index).decimals;
    }

    public JCoRecordMetaData getRecordMetaData(int index) {
        return fields.get(index).record;
    }
}
