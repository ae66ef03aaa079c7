/*
 * Checked exception for a denied request, with the fixed message FORBIDDEN.
 */
package com.minedex.dsgc.mule.security;

public class AccessNotAllowedException extends Exception {

    public AccessNotAllowedException(){
        super("FORBIDDEN");
    }
}
