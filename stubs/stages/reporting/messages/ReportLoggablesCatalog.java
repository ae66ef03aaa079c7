// Stand-in for Oracle Service Bus' message catalog stages.reporting.messages.ReportLoggablesCatalog:
// the messages the project raises.
package stages.reporting.messages;

import com.bea.alsb.common.catalog.CatalogMessage;

public class ReportLoggablesCatalog {

    public static CatalogMessage xPathResultNotText() {
        return new CatalogMessage("The result of a report key expression is not text.");
    }

    public static CatalogMessage failedToIssueReport(String reason) {
        return new CatalogMessage("Failed to issue report: " + reason);
    }
}
