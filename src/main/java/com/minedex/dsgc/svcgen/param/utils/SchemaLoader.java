/*
 * Contract for loading a location string into an XmlObject under given XmlOptions and for
 * reporting a base URI.
 */
package com.minedex.dsgc.svcgen.param.utils;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public abstract interface SchemaLoader
{
  public abstract XmlObject loadXmlObject(String paramString, XmlOptions paramXmlOptions)
    throws Exception;

  public abstract String getBaseURI();
}
