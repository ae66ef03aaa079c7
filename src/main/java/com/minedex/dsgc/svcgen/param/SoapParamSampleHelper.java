/*
 * Builds a sample XML instance for the request or response of one WSDL operation. The two public
 * entry points fix the direction and call createParamSample. That method resolves the WSDL URL,
 * loads the WSDL and the documents it depends on, and finds the operation's message. It then takes
 * the element QName of that message's first part, compiles the schemas reachable from the WSDL
 * with XmlBeans, and renders a sample for that element's document type. A missing step or any
 * exception yields null.
 */
package com.minedex.dsgc.svcgen.param;

import com.minedex.dsgc.svcgen.param.utils.SchemaUtils;
import com.minedex.dsgc.svcgen.param.utils.UrlSchemaLoader;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.wsdl.WSDLDocument;
import oracle.wsdl.internal.Message;
import oracle.wsdl.internal.Operation;
import oracle.wsdl.internal.Part;
import oracle.wsdl.internal.PortType;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;


public class SoapParamSampleHelper {
	/**
	 * Values for reqOrRes; getMessageLocalName treats any value other than REQ as a response.
	 */
	private static final int REQ = 1;
	private static final int RES = 2;

	public static String createReqParamSample(String wsdlUrl, String oper ) {
		return createParamSample(wsdlUrl, oper, REQ);
	}
	
	public static String createResParamSample(String wsdlUrl, String oper ) {
		return createParamSample(wsdlUrl, oper, RES);
	}	
	
	private static String createParamSample(String wsdlUrl, String oper, int reqOrRes) {
		try {
			String wsdlFileLocationURLStr = wsdlUrl;
			// Non-file URLs pass through convertWsdlUrlNoAuth with null credentials; file URLs are
			// used as given.
			if (!wsdlUrl.startsWith("file")) {
				wsdlFileLocationURLStr = WsdlParserUtils.convertWsdlUrlNoAuth(wsdlUrl, null, null).toString();
			}
			URL WSDLFileURL = new URL(wsdlFileLocationURLStr);
			// parse
			List<WSDLDocument> wdocList = WsdlParserUtils.getDependWsdlFileURL(WSDLFileURL);
			String msgLocalName = getMessageLocalName(wdocList, oper, reqOrRes);
			if (msgLocalName == null) {
				return null;
			}
			// get param qname by message
			QName paramQName = getParamQNameByMessage(wdocList, msgLocalName);
			if (paramQName == null) {
				return null;
			}
			// Entries with null values are dropped below, so loadXsd receives only loaded schema
			// objects.
			Map<String, XmlObject> xsdIptMap = SchemaUtils.getSchemas(wsdlUrl, new UrlSchemaLoader(null));
			if (xsdIptMap == null) {
				return null;
			}

			List<XmlObject> xsdIptList = new ArrayList<XmlObject>();
			Set<Map.Entry<String, XmlObject>> s = xsdIptMap.entrySet();
			for (Map.Entry<String, XmlObject> item : s) {
				if (item.getValue() != null) {
					xsdIptList.add(item.getValue());
				}
			}

			XmlObject[] xarry = xsdIptList.toArray(new XmlObject[xsdIptList.size()]);
			// All schemas are compiled together so imports between them resolve.
			SchemaTypeLoader sl = XmlBeans.loadXsd(xarry);
			SchemaType type = sl.findDocumentType(paramQName);

			return SampleXmlUtil.createSampleForType(type);
		} catch (XmlException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the element QName of the first part of the first message with this name, in list
	 * order. A message with no parts, or whose first part has no element, does not end the search.
	 */
	private static QName getParamQNameByMessage(List<WSDLDocument> wdocList, String localMessageName ) throws Exception {
		for (WSDLDocument wdoc : wdocList) {
			Message msg = wdoc.getDefinitions().getMessage(localMessageName);
			if(msg!=null) {
				List parts = msg.getParts();
				if(parts.size()>0) {
					Part p=(Part)parts.get(0);
					if(p.getElement()!=null) {
						return new QName( p.getElement().getNamespaceURI(), p.getElement().getLocalName() );
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * The first port type that has the operation decides the result. If that operation lacks the
	 * requested input or output, null is returned at once and later port types and documents are
	 * not checked.
	 */
	private static String getMessageLocalName(List<WSDLDocument> wdocList, String oper, int reqOrRes ) throws Exception{
		for (WSDLDocument wdoc : wdocList) {
			Map pm = wdoc.getDefinitions().getPortTypes();
			if(pm!=null) {
				//根据 指定操作oper 遍历 portType来找到 message
				Iterator<Map.Entry> iters = pm.entrySet().iterator();
				while(iters.hasNext()) {
					Map.Entry e=iters.next();
					PortType pt = (PortType)e.getValue();
					Operation o=pt.getOperation(oper);
					if(o!=null) {
						if(REQ == reqOrRes) {
							if(o.getInput()!=null) {
								return  o.getInput().getMessage().getLocalName();
							}else {
								return null;
							}
						}else {
							if(o.getOutput()!=null) {
								return o.getOutput().getMessage().getLocalName();
							}else {
								return null;
							}							
						}
					}
				}
			}
		}
		return null;
	}
	
	
	public static void main(String args[]) {
		try {	
			String urlStr = "http://192.168.1.34:8011/SAPDemoProj/Demo/PrdOrderCreateSoapPS?wsdl";
			String url = WsdlParserUtils.convertWsdlUrlNoAuth(urlStr, "weblogic", "<password>").toString();
			
			// The literal 1 equals REQ, so this prints a request sample.
			System.out.println( createParamSample(url, "Z_WINCOS_PRODORD_CRT", 1) );
		} catch (Exception e) {
			e.printStackTrace();
		}
    
	}
	

}
