// Stand-in for Oracle Service Bus' com.bea.wli.config.Ref, the reference to a resource of the
// configuration: its type (e.g. ProxyService) and its path (project, folders, name).
package com.bea.wli.config;

public class Ref {

    private final String typeId;
    private final String[] names;

    public Ref(String typeId, String... names) {
        this.typeId = typeId;
        this.names = names;
    }

    /** The type and the path, e.g. ProxyService$Proj$Order. */
    public String getFullName() {
        return typeId + "$" + String.join("$", names);
    }

    /** The path, e.g. Proj/Order. */
    public String getGlobalName() {
        return String.join("/", names);
    }
}
