/*
 * Gathers every XML Schema a WSDL depends on by walking documents recursively from the starting
 * URL. A standalone XSD is stored whole. In a WSDL, each wsdl:import is followed first, then each
 * schema under wsdl:types is cut out as its own document. Every schema's xsd:import and
 * xsd:include with a schemaLocation is followed in turn. A shared visited set stops cycles and
 * repeated loads, and every location is resolved against the document that refers to it.
 */
package com.minedex.dsgc.svcgen.param.utils;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * 收集WSDL用到的全部XSD：wsdl:types中的schema，以及wsdl:import、xsd:import/include引用的文档
 */
public class SchemaUtils {

	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	private static final QName SCHEMA = new QName(XSD_NS, "schema");

	/**
	 * 返回 位置 -> schema 文档；WSDL中的内联schema以 WSDL位置#序号 为键。没有schema时返回null
	 */
	public static Map<String, XmlObject> getSchemas(String wsdlUrl, SchemaLoader loader) throws Exception {
		// LinkedHashMap keeps schemas in the order they were found.
		Map<String, XmlObject> res = new LinkedHashMap<String, XmlObject>();
		collect(wsdlUrl, loader, res, new HashSet<String>());
		// An empty result is turned into null, so callers must check for null rather than for an
		// empty map.
		return res.isEmpty() ? null : res;
	}

	private static void collect(String url, SchemaLoader loader, Map<String, XmlObject> res, Set<String> visited)
			throws Exception {
		// Set.add returns false for a URL already seen, which ends recursion on cyclic or repeated
		// references, e.g. two XSDs that include each other.
		if (!visited.add(url)) {
			return;
		}
		XmlObject doc = loader.loadXmlObject(url, new XmlOptions());
		XmlCursor cur = doc.newCursor();
		try {
			// Moves from the document node to the root element, whose name decides between XSD and
			// WSDL.
			cur.toFirstChild();
			// A root xsd:schema means a standalone XSD: it is stored under its own URL and nothing
			// WSDL-specific is looked for.
			if (SCHEMA.equals(cur.getName())) {
				res.put(url, doc);
				collectRefs(url, cur, loader, res, visited);
				return;
			}
			// 被引用的WSDL
			for (boolean ok = cur.toChild(new QName(WSDL_NS, "import")); ok; ok = cur.toNextSibling(new QName(WSDL_NS, "import"))) {
				// The import location is resolved against this WSDL's URL before recursing.
				collect(resolve(url, cur.getAttributeText(new QName("location"))), loader, res, visited);
			}
			// The import loop left the cursor on a child, so it is put back on the root element
			// before looking for wsdl:types.
			cur.toStartDoc();
			cur.toFirstChild();
			if (cur.toChild(new QName(WSDL_NS, "types"))) {
				// Numbers the inline schemas of this WSDL in document order; two schemas in types
				// of "a.wsdl" become keys "a.wsdl#0" and "a.wsdl#1".
				int i = 0;
				for (boolean ok = cur.toChild(SCHEMA); ok; ok = cur.toNextSibling(SCHEMA)) {
					// The schema is cut out of the WSDL with the namespaces declared around it,
					// which its type references may use.
					Map<String, String> nsMap = new HashMap<String, String>();
					cur.getAllNamespaces(nsMap);
					XmlOptions opts = new XmlOptions().setLoadAdditionalNamespaces(nsMap);
					// setSaveOuter keeps the xsd:schema element itself in the text, and the
					// namespaces collected above are declared again on the parsed copy.
					res.put(url + "#" + i++, XmlObject.Factory.parse(cur.getObject().xmlText(new XmlOptions().setSaveOuter()), opts));
					// Inline schemas pass the WSDL's URL, so their relative schemaLocation values
					// resolve against the WSDL's location.
					collectRefs(url, cur, loader, res, visited);
				}
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * 引用的XSD：光标所在schema的 xsd:import/xsd:include
	 */
	private static void collectRefs(String url, XmlCursor schemaCur, SchemaLoader loader, Map<String, XmlObject> res,
			Set<String> visited) throws Exception {
		// A separate cursor leaves the caller's cursor on the schema element, which the caller's
		// toNextSibling loop depends on.
		XmlCursor cur = schemaCur.newCursor();
		try {
			for (boolean ok = cur.toFirstChild(); ok; ok = cur.toNextSibling()) {
				// Children without a schemaLocation, such as an import by namespace only, are
				// skipped.
				String loc = cur.getAttributeText(new QName("schemaLocation"));
				if (XSD_NS.equals(cur.getName().getNamespaceURI()) && loc != null
						&& ("import".equals(cur.getName().getLocalPart()) || "include".equals(cur.getName().getLocalPart()))) {
					collect(resolve(url, loc), loader, res, visited);
				}
			}
		} finally {
			cur.close();
		}
	}

	private static String resolve(String base, String location) throws Exception {
		return URI.create(base).resolve(location).toString();
	}
}
