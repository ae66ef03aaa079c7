// Stand-in for WebLogic's weblogic.security.acl.internal.AuthenticatedSubject: an authenticated
// subject and its principals (a user's name as its first principal). ANON has none.
package weblogic.security.acl.internal;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Set;

public class AuthenticatedSubject {

    public static final AuthenticatedSubject ANON = new AuthenticatedSubject();

    private final Set<Principal> principals = new LinkedHashSet<Principal>();

    /** A subject with the users (or groups) of these names as principals. */
    public AuthenticatedSubject(String... principalNames) {
        for (String name : principalNames) {
            principals.add(() -> name);
        }
    }

    public Set<Principal> getPrincipals() {
        return principals;
    }
}
