package com.minedex.dsgc.svcgen.param.utils;

import java.net.URL;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * 按URL加载WSDL/XSD文档
 */
public class UrlSchemaLoader implements SchemaLoader {

	private final String baseURI;

	/**
	 * With a null base, every url passed to loadXmlObject must be absolute, or new URL throws
	 * MalformedURLException.
	 */
	public UrlSchemaLoader(String baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public XmlObject loadXmlObject(String url, XmlOptions options) throws Exception {
		// A relative location is resolved against the base, when one is given.
		URL u = baseURI == null ? new URL(url) : new URL(new URL(baseURI), url);
		return XmlObject.Factory.parse(u, options);
	}

	@Override
	public String getBaseURI() {
		return baseURI;
	}
}
