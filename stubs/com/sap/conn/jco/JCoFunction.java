package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoFunction: one call of a function module, with its
 * parameter lists (null where the module has no parameter of that kind, as in JCo).
 */
public class JCoFunction {

    private final SapSystem.FunctionModule module;
    private final JCoParameterList imports;
    private final JCoParameterList exports;
    private final JCoParameterList changing;
    private final JCoParameterList tables;

    JCoFunction(SapSystem.FunctionModule module) {
        this.module = module;
        imports = JCoParameterList.of(module.imports);
        exports = JCoParameterList.of(module.exports);
        changing = JCoParameterList.of(module.changing);
        tables = JCoParameterList.of(module.tables);
    }

    public String getName() {
        return module.name;
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getChangingParameterList() {
        return changing;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    public void execute(JCoDestination destination) throws JCoException {
        destination.reach().execute(this);
    }
}
