/*
 * JAXB request body carrying one required sysDBCode element.
 */
package com.minedex.dsgc.ess.client.dbtime.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sysDBCode"})
@XmlRootElement(name = "GetSysDBDatePSInput")
public class GetSysDBDatePSInput {

    // Required in the schema, but JAXB does not check that when setting the field.
    @XmlElement(required = true)
    protected String sysDBCode;

    public String getSysDBCode() {
        return sysDBCode;
    }

    public void setSysDBCode(String value) {
        this.sysDBCode = value;
    }

}
