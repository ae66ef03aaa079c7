/**
 * Places every type in this package in one XML namespace, with element names qualified.
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/SampleOSBApp/CommonProj/GetSysDBDatePS", elementFormDefault = XmlNsForm.QUALIFIED)
package com.minedex.dsgc.ess.client.dbtime.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
