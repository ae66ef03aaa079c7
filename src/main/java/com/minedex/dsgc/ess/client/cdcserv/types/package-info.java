/**
 * Binds every type in this package to one XML namespace and qualifies all local element names with
 * it.
 */
@XmlSchema(namespace = "http://www.minedex.com/ess/cdckeyinfo/types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.minedex.dsgc.ess.client.cdcserv.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
