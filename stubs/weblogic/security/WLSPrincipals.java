// Stand-in for WebLogic's weblogic.security.WLSPrincipals: the member the project calls.
package weblogic.security;

public class WLSPrincipals {

    public static String getAnonymousUsername() {
        return "<anonymous>";
    }
}
