package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoRepository: the function interfaces of the SAP
 * system a destination reaches.
 */
public class JCoRepository {

    private final SapSystem system;

    JCoRepository(SapSystem system) {
        this.system = system;
    }

    /**
     * A new function with empty parameter lists, or null when the system has no function module of
     * that name (as JCo answers).
     */
    public JCoFunction getFunction(String name) {
        SapSystem.FunctionModule module = system.functions.get(name);
        return module == null ? null : new JCoFunction(module);
    }
}
