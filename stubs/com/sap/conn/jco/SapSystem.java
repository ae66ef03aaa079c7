package com.sap.conn.jco;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for an SAP system (ABAP application server) that JCo reaches: a few dictionary
 * structures, the function modules with their interfaces (import, export, changing and table
 * parameters) and the one function it runs, RFC_FUNCTION_SEARCH. It answers at this machine
 * (ashost localhost or 127.0.0.1); any other host is not reached.
 */
final class SapSystem {

    private static final Map<String, Integer> TYPES = Map.of("CHAR", JCoMetaData.TYPE_CHAR,
            "DATE", JCoMetaData.TYPE_DATE, "BCD", JCoMetaData.TYPE_BCD, "TIME", JCoMetaData.TYPE_TIME,
            "NUM", JCoMetaData.TYPE_NUM, "INT", JCoMetaData.TYPE_INT,
            "STRUCTURE", JCoMetaData.TYPE_STRUCTURE, "TABLE", JCoMetaData.TYPE_TABLE);

    private static final SapSystem LOCAL = new SapSystem();

    private final Map<String, JCoRecordMetaData> dictionary = new HashMap<>();
    final Map<String, FunctionModule> functions = new LinkedHashMap<>();

    static final class FunctionModule {
        String name;
        String group;
        String text;
        final JCoListMetaData imports = new JCoListMetaData();
        final JCoListMetaData exports = new JCoListMetaData();
        final JCoListMetaData changing = new JCoListMetaData();
        final JCoListMetaData tables = new JCoListMetaData();
    }

    private SapSystem() {
        structure("RFCFUNC", "FUNCNAME CHAR 30", "GROUPNAME CHAR 26", "APPL CHAR 1", "HOST CHAR 8", "STEXT CHAR 74");
        structure("BAPIRET2", "TYPE CHAR 1", "ID CHAR 20", "NUMBER NUM 3", "MESSAGE CHAR 220");
        structure("BAPI0002_1", "COMP_CODE CHAR 4", "COMP_NAME CHAR 25");
        structure("ZCUSTOMER", "KUNNR CHAR 10", "NAME1 CHAR 35", "ERDAT DATE 8", "CREDIT_LIMIT BCD 8.2");
        structure("ZORDER", "VBELN CHAR 10", "AUDAT DATE 8", "NETWR BCD 8.2", "WAERK CHAR 5");
        structure("ZORDER_ITEM", "POSNR NUM 6", "MATNR CHAR 18", "KWMENG BCD 7.3", "/BIC/ZCHANNEL CHAR 4");

        function("RFC_FUNCTION_SEARCH", "RFC1", "按名称和功能组查找功能模块",
                "IMPORTING FUNCNAME CHAR 30", "IMPORTING GROUPNAME CHAR 26 optional",
                "IMPORTING LANGUAGE CHAR 1 optional", "TABLES FUNCTIONS TABLE RFCFUNC");
        function("BAPI_COMPANYCODE_GETLIST", "0002", "公司代码列表",
                "EXPORTING RETURN STRUCTURE BAPIRET2", "TABLES COMPANYCODE_LIST TABLE BAPI0002_1");
        function("Z_GET_CUSTOMER", "ZSD_CUST", "读取客户及其订单",
                "IMPORTING CUSTOMER_NO CHAR 10", "IMPORTING WITH_ORDERS CHAR 1 optional",
                "EXPORTING CUSTOMER STRUCTURE ZCUSTOMER", "EXPORTING RETURN STRUCTURE BAPIRET2",
                "TABLES ORDERS TABLE ZORDER optional");
        function("Z_CREATE_ORDER", "ZSD_ORDER", "创建销售订单",
                "IMPORTING ORDER_HEADER STRUCTURE ZORDER", "CHANGING TESTRUN CHAR 1 optional",
                "EXPORTING ORDER_NO CHAR 10", "EXPORTING RETURN STRUCTURE BAPIRET2",
                "TABLES ITEMS TABLE ZORDER_ITEM");
        function("Z_MATERIAL_STOCK", "ZMM_STOCK", "物料库存",
                "IMPORTING MATNR CHAR 18", "IMPORTING WERKS CHAR 4",
                "EXPORTING LABST BCD 7.3", "EXPORTING BATCH_COUNT INT 4", "EXPORTING CHECKED_AT TIME 6");
    }

    /** The system at the host, or the communication error JCo gives for a partner not reached. */
    static SapSystem at(String host, String sysnr) throws JCoException {
        // Only the host is compared: the system number, client, user and password are not checked,
        // whereas a real SAP logon rejects wrong logon data.
        if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
            return LOCAL;
        }
        throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "Connect to SAP gateway failed\nConnection parameters: TYPE=A ASHOST=" + host + " SYSNR=" + sysnr
                        + "\nERROR       partner '" + host + ":33" + sysnr + "' not reached");
    }

    /** Runs a function module: RFC_FUNCTION_SEARCH lists the modules whose name and group match. */
    void execute(JCoFunction function) throws JCoException {
        // Every other module fails here with a system failure, whereas a real SAP system would run
        // that module's ABAP code and fill its export and table parameters.
        if (!"RFC_FUNCTION_SEARCH".equals(function.getName())) {
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "JCO_ERROR_SYSTEM_FAILURE",
                    "Function module " + function.getName() + " has no implementation in this system");
        }
        Pattern name = pattern(function.getImportParameterList().getString("FUNCNAME"));
        Pattern group = pattern(function.getImportParameterList().getString("GROUPNAME"));
        JCoTable found = function.getTableParameterList().getTable("FUNCTIONS");
        for (FunctionModule module : functions.values()) {
            if (name.matcher(module.name).matches() && group.matcher(module.group).matches()) {
                found.appendRow();
                found.setValue("FUNCNAME", module.name);
                found.setValue("GROUPNAME", module.group);
                found.setValue("STEXT", module.text);
            }
        }
        if (found.getNumRows() == 0) {
            throw new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, "NOTHING_FOUND", "NOTHING_FOUND");
        }
    }

    /** A search value with * as wildcard; empty means all. */
    private static Pattern pattern(String value) {
        String glob = value == null || value.isEmpty() ? "*" : value;
        StringBuilder regex = new StringBuilder();
        for (String part : glob.split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString());
    }

    private void structure(String name, String... fields) {
        JCoRecordMetaData record = new JCoRecordMetaData(name);
        for (String field : fields) {
            record.fields.add(field(field.split(" ")));
        }
        dictionary.put(name, record);
    }

    /** Parameters as "KIND NAME TYPE LENGTH[.DECIMALS] [optional]", or "KIND NAME STRUCTURE|TABLE DDIC_NAME". */
    private void function(String name, String group, String text, String... parameters) {
        FunctionModule module = new FunctionModule();
        module.name = name;
        module.group = group;
        module.text = text;
        for (String parameter : parameters) {
            String[] t = parameter.split(" ");
            JCoListMetaData list = "IMPORTING".equals(t[0]) ? module.imports : "EXPORTING".equals(t[0])
                    ? module.exports : "CHANGING".equals(t[0]) ? module.changing : module.tables;
            list.fields.add(field(Arrays.copyOfRange(t, 1, t.length)));
        }
        functions.put(name, module);
    }

    private JCoMetaData.Field field(String[] t) {
        JCoMetaData.Field field = new JCoMetaData.Field();
        field.name = t[0];
        field.type = TYPES.get(t[1]);
        if (field.type == JCoMetaData.TYPE_STRUCTURE || field.type == JCoMetaData.TYPE_TABLE) {
            field.record = dictionary.get(t[2]);
        } else {
            String[] size = t[2].split("\\.");
            field.length = Integer.parseInt(size[0]);
            field.decimals = size.length > 1 ? Integer.parseInt(size[1]) : 0;
        }
        field.optional = t.length > 3 && "optional".equals(t[3]);
        return field;
    }
}
