// Stand-in for the OSB management API (com.bea.wli.sb.management, Oracle Service Bus), which is
// not served: what an uploaded configuration jar holds.
package com.bea.wli.sb.management.importexport;

import java.io.Serializable;
import java.util.List;

public class ALSBJarInfo implements Serializable {

    private final List<String> resources;

    public ALSBJarInfo(List<String> resources) {
        this.resources = resources;
    }

    /** The plan that imports every resource of the jar. */
    public ALSBImportPlan getDefaultImportPlan() {
        return new ALSBImportPlan(resources);
    }
}
