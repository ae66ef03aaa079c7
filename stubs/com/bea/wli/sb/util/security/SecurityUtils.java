// Stand-in for Oracle Service Bus' com.bea.wli.sb.util.security.SecurityUtils: runs an action as a
// subject (here the subject is not checked further).
package com.bea.wli.sb.util.security;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class SecurityUtils {

    /**
     * The subject is ignored here and the action runs as the caller, while OSB runs it as the
     * given subject.
     */
    public static <T> T executeAs(AuthenticatedSubject subject, PrivilegedAction<T> action) {
        return action.run();
    }
}
