/*
 * JAXB registry that builds the request and response types of this package for the binding
 * context.
 */
package com.minedex.dsgc.ess.client.dbtime.types;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public GetSysDBDatePSInput createGetSysDBDatePSInput() {
        return new GetSysDBDatePSInput();
    }

    public GetSysDBDatePSOutput createGetSysDBDatePSOutput() {
        return new GetSysDBDatePSOutput();
    }

}
