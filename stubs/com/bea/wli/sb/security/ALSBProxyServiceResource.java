// Stand-in for Oracle Service Bus' com.bea.wli.sb.security.ALSBProxyServiceResource, the security
// resource of a proxy service (the project only tells it from other resources).
package com.bea.wli.sb.security;

import weblogic.security.spi.Resource;

public class ALSBProxyServiceResource implements Resource {
}
