/*
 * Checked exception thrown when basic authentication fails.
 */
package com.minedex.dsgc.mule.security;

public class UnauthorizedException extends Exception{
    public UnauthorizedException(){
        super("Unauthorized");
    }
}
