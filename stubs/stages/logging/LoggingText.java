// Stand-in for Oracle Service Bus' localized texts stages.logging.LoggingText: the text the
// project reads.
package stages.logging;

import java.util.Locale;

public enum LoggingText {
    REPORT_LOCAL_PROXY("Local Proxy");

    private final String text;

    LoggingText(String text) {
        this.text = text;
    }

    /** The text in the given locale (here one text for all). */
    public String get(Locale locale) {
        return text;
    }
}
