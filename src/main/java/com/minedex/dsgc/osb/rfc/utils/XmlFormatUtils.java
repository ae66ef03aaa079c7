/*
 * Reformats XML text by parsing it with dom4j and writing it back with pretty-print settings.
 */
package com.minedex.dsgc.osb.rfc.utils;

import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlFormatUtils {

	/**
	 * Pretty-prints an XML document (two-space indent). Text that is not well formed XML throws
	 * IllegalArgumentException.
	 */
	public static String formatDocument(String xml) {
		try {
			Document doc = DocumentHelper.parseText(xml);
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndent("  ");
			format.setPadText(false);
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			// Closing the writer flushes it into the StringWriter before the text is read out.
			writer.close();
			return out.toString();
		} catch (Exception e) {
			// Both parse and write errors end up here, with the original kept as the cause.
			throw new IllegalArgumentException("not well formed XML: " + e.getMessage(), e);
		}
	}
}
