// Stand-in for WebLogic's weblogic.security.SubjectUtils: the anonymous subject, a subject's user
// name (its first principal; the anonymous name when it has none) and its display text.
package weblogic.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class SubjectUtils {

    public static AuthenticatedSubject getAnonymousUser() {
        return AuthenticatedSubject.ANON;
    }

    public static String getUsername(AuthenticatedSubject subject) {
        // Takes the first principal even if it names a group, where WebLogic takes the user
        // principal.
        for (Principal p : subject.getPrincipals()) {
            return p.getName();
        }
        return WLSPrincipals.getAnonymousUsername();
    }

    public static String displaySubject(AuthenticatedSubject subject) {
        List<String> names = new ArrayList<String>();
        for (Principal p : subject.getPrincipals()) {
            names.add(p.getName());
        }
        return "Subject: principals=" + names;
    }
}
