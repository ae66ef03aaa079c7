package com.minedex.dsgc.svcgen.param.utils;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * 收集WSDL用到的全部XSD：wsdl:types中的schema，以及wsdl:import、xsd:import/include引用的文档
 */
public class SchemaUtils {

	private static final String XPATH_NS = "declare namespace wsdl='http://schemas.xmlsoap.org/wsdl/' "
			+ "declare namespace xsd='http://www.w3.org/2001/XMLSchema' ";

	/**
	 * 返回 位置 -> schema 文档；WSDL中的内联schema以 WSDL位置#序号 为键。没有schema时返回null
	 */
	public static Map<String, XmlObject> getSchemas(String wsdlUrl, SchemaLoader loader) throws Exception {
		Map<String, XmlObject> res = new LinkedHashMap<String, XmlObject>();
		collect(wsdlUrl, loader, res, new HashMap<String, Boolean>());
		return res.isEmpty() ? null : res;
	}

	private static void collect(String url, SchemaLoader loader, Map<String, XmlObject> res, Map<String, Boolean> visited)
			throws Exception {
		if (visited.put(url, Boolean.TRUE) != null) {
			return;
		}
		XmlObject doc = loader.loadXmlObject(url, new XmlOptions().setLoadLineNumbers());
		// 被引用的WSDL
		for (XmlObject ipt : doc.selectPath(XPATH_NS + "/wsdl:definitions/wsdl:import/@location")) {
			collect(resolve(url, textOf(ipt)), loader, res, visited);
		}
		XmlObject[] schemas = doc.selectPath(XPATH_NS + "/xsd:schema");
		boolean inline = schemas.length == 0;
		if (inline) {
			schemas = doc.selectPath(XPATH_NS + "/wsdl:definitions/wsdl:types/xsd:schema");
		}
		for (int i = 0; i < schemas.length; i++) {
			if (inline) {
				// The schema is cut out of the WSDL with the namespaces declared around it, which
				// its type references may use.
				Map<String, String> nsMap = new HashMap<String, String>();
				XmlCursor cur = schemas[i].newCursor();
				cur.getAllNamespaces(nsMap);
				cur.close();
				XmlOptions opts = new XmlOptions().setLoadAdditionalNamespaces(nsMap);
				res.put(url + "#" + i, XmlObject.Factory.parse(schemas[i].xmlText(new XmlOptions().setSaveOuter()), opts));
			} else {
				res.put(url, doc);
			}
			// 引用的XSD
			for (String ref : new String[] {"import", "include"}) {
				for (XmlObject loc : schemas[i].selectPath(XPATH_NS + "./xsd:" + ref + "/@schemaLocation")) {
					collect(resolve(url, textOf(loc)), loader, res, visited);
				}
			}
		}
	}

	private static String textOf(XmlObject attr) {
		XmlCursor cur = attr.newCursor();
		String text = cur.getTextValue();
		cur.close();
		return text;
	}

	private static String resolve(String base, String location) throws Exception {
		return URI.create(base).resolve(location).toString();
	}
}
