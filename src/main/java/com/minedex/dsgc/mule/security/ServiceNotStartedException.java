/*
 * Checked exception thrown when ACLService reports the service as not enabled.
 */
package com.minedex.dsgc.mule.security;

public class ServiceNotStartedException extends Exception{

    public ServiceNotStartedException(){
        super("Service Not Started");
    }
}
