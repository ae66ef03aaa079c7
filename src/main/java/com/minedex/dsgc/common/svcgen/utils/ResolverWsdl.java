/*
 * Builds sample XML for an operation's request or response body from a WSDL. Each method turns the
 * WSDL location into a URL through WsdlParserUtils and gathers its schemas by name through
 * SchemaUtils. It compiles the non-null schemas with XmlBeans and looks up a global element named
 * after the operation, in the namespace WsdlUtil reports. A matching element's type is rendered by
 * SampleXmlUtil. When no element matches, or any exception occurs, the method logs and returns an
 * empty string.
 */
package com.minedex.dsgc.common.svcgen.utils;

import com.minedex.dsgc.common.svcgen.param.utils.SchemaUtils;
import com.minedex.dsgc.common.svcgen.param.utils.UrlSchemaLoader;
import com.minedex.dsgc.common.svcgen.utils.resolverWSDL.WsdlUtil;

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

/**
 * 解析wsdl
 */
public class ResolverWsdl {

    /**
     * 解析请求
     */
	public String getWsdlBodyReq(String wsdl, String methodName)
    {
		// Stays empty unless a document type is found, so every failure path returns "".
		String result="";
        try {
            URL wsdlUrl = WsdlParserUtils.convertWsdlUrlNoAuth(wsdl,"weblogic","<password>");
    		// The map keys are printed below; null values are dropped before compiling.
    		Map<String,XmlObject> t = SchemaUtils.getSchemas(wsdlUrl.toString(),new UrlSchemaLoader(null));
            if(t!=null)
            {
                List<XmlObject> tt = new ArrayList<XmlObject>();
                Set<Map.Entry<String, XmlObject>> s= t.entrySet();
                for (Map.Entry<String, XmlObject> item : s) {
                    System.out.println(item.getKey());
                    if( item.getValue()!=null){
                    	tt.add(item.getValue());
                    }
                }
                XmlObject[] xarry = tt.toArray(new XmlObject[tt.size()]);
                // loadXsd compiles all the schemas together, so references between them resolve
                // inside one type system. If they do not compile, it throws XmlException.
                SchemaTypeLoader sl=XmlBeans.loadXsd(xarry);
                // The namespace is read from the original wsdl string, not from the converted URL.
                String nm = WsdlUtil.getTarNamespace(wsdl,methodName);
                QName q =new QName(nm,methodName);
                // findDocumentType matches a global element by qualified name, so the operation
                // name must equal the element's local name exactly.
                SchemaType type=sl.findDocumentType(q);
                if(type!=null)
                    result=SampleXmlUtil.createSampleForType(type);
                else System.err.println("未匹配到命名空间或方法名");
            }
        } catch (XmlException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		return result;
    }

	  /**
     * 解析响应
     */
	public String getWsdlBodyByRes(String wsdl, String methodName)
    {
		String result="";
        try {
        	 URL wsdlUrl = WsdlParserUtils.convertWsdlUrlNoAuth(wsdl,"weblogic","<password>");
     		Map<String,XmlObject> t = SchemaUtils.getSchemas(wsdlUrl.toString(),new UrlSchemaLoader(null));
             if(t!=null)
             {
                 List<XmlObject> tt = new ArrayList<XmlObject>();
                 Set<Map.Entry<String, XmlObject>> s= t.entrySet();
                 for (Map.Entry<String, XmlObject> item : s) {
                     System.out.println(item.getKey());
                     if( item.getValue()!=null){
                     	tt.add(item.getValue());
                     }
                 }
                 XmlObject[] xarry = tt.toArray(new XmlObject[tt.size()]);
                 SchemaTypeLoader sl=XmlBeans.loadXsd(xarry);
                 String nm = WsdlUtil.getTarNamespace(wsdl,methodName);
                 // The response element is looked up as the operation name plus "Response", so
                 // "getUser" becomes "getUserResponse". The namespace was fetched earlier with the
                 // unsuffixed name.
                 methodName = methodName+"Response";
                 QName q =new QName(nm,methodName);
                 SchemaType type=sl.findDocumentType(q);
                 if(type!=null)
                     result=SampleXmlUtil.createSampleForType(type);
                 else System.err.println("未匹配到命名空间或方法名");
             }
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }
	
}
