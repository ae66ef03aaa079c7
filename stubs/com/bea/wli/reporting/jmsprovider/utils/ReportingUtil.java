// Stand-in for Oracle Service Bus' com.bea.wli.reporting.jmsprovider.utils.ReportingUtil: the
// JMS reporting provider's logger.
package com.bea.wli.reporting.jmsprovider.utils;

import java.util.logging.Logger;

public class ReportingUtil {

    private static final Logger LOGGER = Logger.getLogger("wli.reporting.jmsprovider");

    public static Logger getLogger() {
        return LOGGER;
    }
}
