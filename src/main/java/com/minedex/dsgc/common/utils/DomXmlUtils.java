/*
 * dom4j helpers that parse a string into a Document with external entities and external DTD
 * loading turned off, and that read or set nodes through XPath using a prefix-to-URI namespace
 * map. One helper delegates to substring-based extraction in CommonUtils rather than parsing.
 */
package com.minedex.dsgc.common.utils;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DomXmlUtils {

	public static void main(String[] args){
		String s = "{\"123\":\"32\"}";
		System.out.println(parseToXML(s));
	}
	
	/**
	 * Returns null when parsing or feature setup fails, after printing the trace; the JSON text in
	 * main is not XML and yields null, so callers must check the result.
	 */
	public static Document parseToXML(String xmlContent){
		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(new StringReader(xmlContent));
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
		} 
		return doc;
		
	}
	
	@SuppressWarnings("unchecked")
	public static List<Node> selectNodeListByXpath(Document xmlDoc,Map<String,String> nsMp,String xpathExpr){
		XPath xpathObj = xmlDoc.createXPath(xpathExpr);
		// Prefixes used in the expression must be keys in nsMp, mapped to their namespace URIs.
		xpathObj.setNamespaceURIs(nsMp);
		List<Node> nodeList = xpathObj.selectNodes(xmlDoc); 
		return nodeList;
	}
	
	public static Node selectSingleNodeByXpath(Document xmlDoc,Map<String,String> nsMp,String xpathExpr){
		XPath xpathObj = xmlDoc.createXPath(xpathExpr);
		xpathObj.setNamespaceURIs(nsMp);
		Node sltNode = xpathObj.selectSingleNode(xmlDoc); 
		return sltNode;
	}
	
	/**
	 * Returns null when nothing matches, otherwise the text of the first matching node.
	 */
	public static String getSingleNodeValue(Document xmlDoc,Map<String,String> nsMp,String xpathExpr){
		String val = null;
		XPath xpathObj = xmlDoc.createXPath(xpathExpr);
		xpathObj.setNamespaceURIs(nsMp);
		Node node = xpathObj.selectSingleNode(xmlDoc); 
		if(node!=null){
			val = node.getText();
		}
		return val;
	}
	
	public static String getNodeTextBySubString(String xmlInText,String nodeName){
		return CommonUtils.getNodeValueBySubString(xmlInText, "XML", nodeName);
	}
	
	/**
	 * A null document is ignored, the namespace map is applied only when non-empty, and no match
	 * leaves the document unchanged.
	 */
	public static void setNodeTxtValue(Document doc,Map<String,String> ns,String xpath,String value){
		if(doc!=null){
			XPath xpathObj  = doc.createXPath(xpath);
			if(ns!=null&&ns.size()>0){
				xpathObj.setNamespaceURIs(ns);
			}
			Node node = xpathObj.selectSingleNode(doc);
			if(node != null){
				node.setText(value);
			}
		}
	}
	
	/**
	 * Resolves the URI as seen from the root element; returns null for a null document, a blank
	 * URI or an undeclared namespace.
	 */
	public static String getDeclaredNSPrefix(Document doc,String nsUri){
		String res = null;
		if(doc!=null&&nsUri!=null&&nsUri.trim().length()>0)
		{
			Namespace ns = doc.getRootElement().getNamespaceForURI(nsUri);
			if(ns!=null){
				res = ns.getPrefix();
			}
		}
		return res;
	}
	
}
