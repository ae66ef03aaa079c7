// Stand-in for Oracle Service Bus' com.bea.wli.sb.security.spi.SecurityProviderContextHandler, the
// context handler OSB hands its security providers.
package com.bea.wli.sb.security.spi;

public interface SecurityProviderContextHandler {
}
