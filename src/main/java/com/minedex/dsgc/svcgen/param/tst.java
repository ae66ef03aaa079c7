/*
 * Runs the WSDL-to-sample steps by hand against one service. It converts the WSDL URL, loads the
 * schemas reachable from it and prints each schema key. It then compiles the non-null schemas with
 * XmlBeans, looks up one fixed document element and prints its SchemaType and a generated sample.
 */
package com.minedex.dsgc.svcgen.param;

import com.minedex.dsgc.svcgen.param.utils.SchemaUtils;
import com.minedex.dsgc.svcgen.param.utils.UrlSchemaLoader;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;

public class tst {
	
	public static void main(String args[]) {
		try {
			URL wsdlUrl=WsdlParserUtils.convertWsdlUrlNoAuth("http://203.0.113.9:8011/DemoProj/Demo_003/GetEmployeeInfo/ProxyServices/GetEmployeeProcessPS?wsdl", "weblogic", "<password>");
			System.out.println(wsdlUrl.toString());
			Map<String,XmlObject> t=SchemaUtils.getSchemas(wsdlUrl.toString(),new UrlSchemaLoader(null));
			if(t!=null)
				{

					List<XmlObject> tt = new ArrayList<XmlObject>();
					Set<Map.Entry<String,XmlObject>> s=t.entrySet();
					for(Map.Entry<String,XmlObject> item:s)
						{
							System.out.println(item.getKey());
							if(item.getValue()!=null)
							tt.add(item.getValue());
						}
					XmlObject[] xarry=tt.toArray(new XmlObject[tt.size()]);
						SchemaTypeLoader sl=XmlBeans.loadXsd(xarry);
						
						// findDocumentType finds this namespace and local name only when a loaded
						// schema declares it as a global element.
						QName q=new QName("http://xmlns.oracle.com/pcbpel/adapter/db/GetEmployeeBS","GetEmployeeBSInput");
						
						SchemaType type=sl.findDocumentType(q);
						System.out.println(type);
						
						System.out.println(SampleXmlUtil.createSampleForType(type));
					
				}

		} catch (XmlException e) {
			// Errors are only printed; main returns normally.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}	
	}
}
