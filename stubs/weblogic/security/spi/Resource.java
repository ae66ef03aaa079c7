// Stand-in for WebLogic's weblogic.security.spi.Resource, a resource that access is decided on.
package weblogic.security.spi;

/**
 * Declares nothing here, unlike WebLogic's Resource, which has methods.
 */
public interface Resource {
}
