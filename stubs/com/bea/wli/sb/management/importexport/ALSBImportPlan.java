// Stand-in for the OSB management API (com.bea.wli.sb.management, Oracle Service Bus), which is
// not served: the resources an import takes from the uploaded jar.
package com.bea.wli.sb.management.importexport;

import java.io.Serializable;
import java.util.List;

public class ALSBImportPlan implements Serializable {

    private final List<String> resources;

    public ALSBImportPlan(List<String> resources) {
        this.resources = resources;
    }

    /** The jar entries to import. */
    public List<String> getResources() {
        return resources;
    }
}
