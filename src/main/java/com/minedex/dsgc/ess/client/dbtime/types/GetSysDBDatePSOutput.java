/*
 * JAXB response body that carries the current date-time returned for the requested system database
 * code.
 */
package com.minedex.dsgc.ess.client.dbtime.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"curDate"})
@XmlRootElement(name = "GetSysDBDatePSOutput")
public class GetSysDBDatePSOutput {

    // Bound as an xs:dateTime, so the value keeps its time-of-day and any zone offset.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar curDate;

    public XMLGregorianCalendar getCurDate() {
        return curDate;
    }

    public void setCurDate(XMLGregorianCalendar value) {
        this.curDate = value;
    }

}
