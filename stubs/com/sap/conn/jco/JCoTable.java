package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoTable: rows of a table parameter and a row cursor.
 */
public class JCoTable {

    private final List<Map<String, String>> rows = new ArrayList<>();
    private int row;

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int row) {
        this.row = row;
    }

    /** An unset character field reads as an empty string, as in JCo. */
    public String getString(String field) {
        return rows.get(row).getOrDefault(field, "");
    }

    void appendRow() {
        rows.add(new HashMap<>());
        row = rows.size() - 1;
    }

    void setValue(String field, String value) {
        rows.get(row).put(field, value);
    }
}
