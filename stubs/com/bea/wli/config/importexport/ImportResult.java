// Stand-in for the OSB configuration API (com.bea.wli.config, Oracle Service Bus), which is not
// served: the outcome of an import.
package com.bea.wli.config.importexport;

import java.io.Serializable;
import java.util.Map;

public class ImportResult implements Serializable {

    private final Map<String, String> failed;

    public ImportResult(Map<String, String> failed) {
        this.failed = failed;
    }

    /** The resources that failed, with why. */
    public Map<String, String> getFailed() {
        return failed;
    }
}
