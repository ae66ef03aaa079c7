package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoParameterList: the values of one kind of parameters
 * (import, export, changing or tables) of a function call.
 */
public class JCoParameterList {

    private final JCoListMetaData metaData;
    private final Map<String, Object> values = new HashMap<>();

    private JCoParameterList(JCoListMetaData metaData) {
        this.metaData = metaData;
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            if (metaData.getType(i) == JCoMetaData.TYPE_TABLE) {
                values.put(metaData.getName(i), new JCoTable());
            }
        }
    }

    static JCoParameterList of(JCoListMetaData metaData) {
        return metaData.getFieldCount() == 0 ? null : new JCoParameterList(metaData);
    }

    public JCoListMetaData getListMetaData() {
        return metaData;
    }

    /**
     * Any name is stored here, unlike JCo, which throws for a field the list does not have.
     */
    public void setValue(String name, String value) {
        values.put(name, value);
    }

    String getString(String name) {
        return (String) values.get(name);
    }

    public JCoTable getTable(String name) {
        return (JCoTable) values.get(name);
    }
}
