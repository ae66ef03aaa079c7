/*
 * Turns WSDL operation and parameter data from WsdlUtil into JSON strings, and builds a sample XML
 * request body from a parameter tree. getOpprList returns the operation names as a JSON array.
 * getParamterInfos wraps the input and output parameter lists under "in" and "out" with retCode
 * "S", or returns retCode "E" with the exception's cause. xmlBuild appends to the instance field
 * xmlstr and does not clear it, so output builds up on the same instance across calls. main runs
 * the sequence: fetch parameters and target namespace, call xmlBuild, then pretty-print xmlstr.
 */
package com.minedex.dsgc.common.svcgen.utils.resolverWSDL;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * WSDL解析服务
 **/
public class WsdlService {
    /**
     * Holds the text appended by xmlBuild; callers read it after the build finishes.
     */
    public   String xmlstr="";

     String targetNamespace="";

    /**
     * 获取wsdl操作列表
     * @param wsdluri
     * @return
     * @throws Exception
     */
     public  String getOpprList(String wsdluri)throws Exception{
        List<String> operations = new ArrayList<String>();
        WsdlUtil.getOperationList(wsdluri, operations);
        JSONArray json=JSONArray.fromObject(operations);
         return json.toString();
     }

    /**
     * 获取WSDL参数信息
     * @Param wsdluri
     * @Param opprName
     * @return
     */
    public  String getParamterInfos(String wsdluri,String opprName){
        JSONObject json=null;
        try {
            List<ParameterInfo> parameterInfos=WsdlUtil.getMethodParams(wsdluri, opprName);
            List<ParameterInfo> parameterOutInfos=WsdlUtil.getMethodOutputParams(wsdluri,opprName);

            Map resMap=new HashMap();
            resMap.put("in",parameterInfos);
            resMap.put("out",parameterOutInfos);
            Map jsonMap=new HashMap();
            jsonMap.put("retCode","S");
            jsonMap.put("retMsg",resMap);
            json=JSONObject.fromObject(jsonMap);
        } catch (Exception e) {
            // Either lookup failing discards any partial result and replaces it with a fresh
            // object holding only the error code and cause.
            json=new JSONObject();
            json.put("retCode","E");
            json.put("retMsg",e.getCause());
        }
        return json.toString();
    }


    public static void main(String[] args) throws Exception{
        WsdlService wsdlService=new WsdlService();
        String url="http://wsdl-host.example:8011/Service/ProxyServices/DemoPS?wsdl";
        List<ParameterInfo> parameterInfos=WsdlUtil.getMethodParams(url, "GetBatchPlan");
        String xml="";
        String nm=WsdlUtil.getTarNamespace(url,"GetBatchPlan");
        wsdlService.xmlBuild(parameterInfos,nm);

        // xmlstr is parsed back into a document so dom4j can re-indent it with two spaces.
        Document doc = DocumentHelper.parseText(wsdlService.xmlstr);
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setIndent("  "); // 设置一个缩进
        Writer out = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(out, format);

        xmlWriter.write(doc);
        String xmldoc = out.toString();
        System.out.println(xmldoc);
    }

    public  void xmlBuild(List<ParameterInfo> parameterInfos,String... targetNamespace){
        for (ParameterInfo p:parameterInfos){
            if (p.getMinOcc().equals("0")){
                xmlstr+="<!--Optional:-->"+"\n";
            }
            if (p.getType().equals("array")){
                xmlstr+="<!--Zero or more repetitions:-->"+"\n";
            }
            /*根据入参决定是否需要添加命名空间*/
            if (null==p.getParentParam()&&targetNamespace.length>0&&null!=targetNamespace[0]&&!targetNamespace[0].equals("")){
                xmlstr+="<"+p.getName()+" "+"xmlns=\""+targetNamespace[0]+"\">";
            }else{
                xmlstr+="<"+p.getName()+">";
            }
            if (p.getChildren().size()>0){
                xmlstr+="\n";
                // The recursive call passes no namespace, so nested elements never carry xmlns;
                // they append to the same xmlstr.
                xmlBuild(p.getChildren());
            }else{
                // A leaf element's content is its value text.
                xmlstr+=p.getValue();
            }
            xmlstr+="</"+p.getName()+">"+"\n";
        }
    }
}
