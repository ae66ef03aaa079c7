// Stand-in for Oracle Service Bus' com.bea.wli.sb.resources.globaloperations.GlobalOperationsRepository:
// the domain's operational settings; here only whether reporting is on (OSB's default: on).
package com.bea.wli.sb.resources.globaloperations;

public class GlobalOperationsRepository {

    private static final GlobalOperationsRepository REPOSITORY = new GlobalOperationsRepository();

    private volatile boolean domainReportingEnabled = true;

    public static GlobalOperationsRepository get() {
        return REPOSITORY;
    }

    public boolean isDomainReportingEnabled() {
        return domainReportingEnabled;
    }

    public void setDomainReportingEnabled(boolean enabled) {
        domainReportingEnabled = enabled;
    }
}
