/*
 * Converts and inspects callback response strings that mix JSON, XML and SOAP envelopes. The
 * JSON-to-XML routines work by slicing strings at quotes, colons and braces rather than by
 * parsing. fixedJsonToXml strips whitespace, isolates the outermost brace pair, and hands JSON
 * segments to jsonToXml while copying embedded XML fragments unchanged. Key lookup starts in the
 * static resolveBizKey, which builds a namespace-agnostic XPath and evaluates it with dom4j in
 * resolveNodeBizKey; when that yields empty text, it falls back to a regular-expression scan of
 * the body. removeConfirmSign strips an XML declaration, CDATA markers or a SOAP Body wrapper,
 * chosen by a numeric flag.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Most members are static; only resolveBizKey(SAXReader, ...) and initMap need an instance.
 */
public class JsonUtil {

    /**
     * Emits an opening tag for each quoted key it finds. The value and closing tag are written
     * only once no comma remains after the current colon. For example, {"a":"1"} becomes <a>1
     * followed by a closing tag named by StringUtil.cutStrList over the collected keys.
     */
    public static String jsonToXml(String sourStr) {
        StringBuilder stringBuilder = new StringBuilder();
        // Drops the first and last characters on the assumption that they are the enclosing
        // braces. An input shorter than two characters makes this substring throw.
        sourStr = sourStr.substring(1, sourStr.length() - 1);
        System.out.println("去除首尾->" + sourStr);
        int index = 0;
        //取出字段
        List<String> keyList = new ArrayList<>();
        while (sourStr.contains(":")) {
        // Starts at 1 and ends one before the colon so the quotes around the key are excluded:
        // "a":"1" yields a. The key must therefore be quoted.
        String left = sourStr.substring(1, sourStr.indexOf(":") - 1);
        System.out.println("字段名" + left);
        //合入xml
        keyList.add(left);

        stringBuilder.append("<").append(left).append(">");
        //删除已经处理完的字符串
        sourStr = sourStr.substring(sourStr.indexOf(":") + 1);

        int sign1 = sourStr.indexOf("{");
        int sign2 = sourStr.indexOf("[");
        int sign3 = sourStr.indexOf(",");
        int min = Math.min(Math.min(sign1, sign2), sign3);
        // Each pass removes everything up to the colon, so the loop ends once no colon remains.
        // The quote check below strips one character from each end of the value.
        if(sign3==-1) {
            //没有逗号结尾，说明是最后一个字段
            if (sourStr.contains("\"")) {
                sourStr = sourStr.substring(1, sourStr.length() - 1);
            }
            stringBuilder.append(sourStr);
            // keyList keeps every key seen in this call, and StringUtil.cutStrList picks the name
            // for the closing tag from it.
            String key = StringUtil.cutStrList(keyList);
            stringBuilder.append("</").append(key).append(">");
        }
    }
        return stringBuilder.toString();
    }

    /**
     * The assembled text goes only to standard output; the method returns null.
     */
    public static String fixedJsonToXml(String sourStr) {
        System.out.println("sourStr -0->" + sourStr);
        // replaceAll takes regular expressions, but none of these patterns contain special
        // characters, so each removes literal text. Removing spaces also removes spaces inside
        // JSON string values.
        sourStr = sourStr.replaceAll("\n", "").replaceAll(" ", "").replaceAll("\t", "").replaceAll("\r","")
                .replaceAll("&amp;#13;","");
        System.out.println("jsonToxml -1->" + sourStr);
        StringBuilder sourSbStr = new StringBuilder(sourStr);
        StringBuilder stringBuilder = new StringBuilder();
        // The text before the first "{" and after the last "}" is copied around the converted
        // middle. For example, ab{...}cd keeps ab in front and cd behind. Without a "{" or "}",
        // one of the substrings below throws.
        int beginIndex = sourSbStr.indexOf("{");
        int endIndex = sourSbStr.lastIndexOf("}");
        String leftStr = sourSbStr.substring(0, beginIndex);
        stringBuilder.append(leftStr);
        String centerStr = sourSbStr.substring(beginIndex, endIndex + 1);
        String rightStr = sourSbStr.substring(endIndex + 1);
        //包含xml的情景判断,是否有xml节点包含
        if (centerStr.contains("<") && centerStr.contains(">")) {
            // Each pass converts the JSON text from the first "{" up to the next "<" with
            // jsonToXml. It then copies the XML fragment verbatim and continues with the
            // remainder. This requires a "{" to come before the next "<".
            while (centerStr.contains("<") && centerStr.contains(">")) {
                StringBuilder sb = new StringBuilder(centerStr);
                String left = sb.substring(sb.indexOf("{"), sb.indexOf("<"));
                System.out.println("left->" + left);
                left = jsonToXml(left);
                stringBuilder.append(left);
                sb = new StringBuilder(sb.substring(sb.indexOf("<")));
                System.out.println(sb.toString());
                //xml右侧可能是查找右括号，但是, 如果xml里面的值有右括号就不好搞了
                int end = sb.indexOf("{") != -1 ? sb.indexOf("{") : sb.indexOf("}");
                String center = sb.substring(sb.indexOf("<"), end);
                stringBuilder.append(center);
                // The remainder starts at that brace, so the next pass, or the check below, sees
                // it as JSON again.
                centerStr = sb.substring(end);
                System.out.println("cen->" +  center + " end ->" + centerStr);
            }
        } else {
            centerStr = jsonToXml(centerStr);
        }

        // Converts any JSON left after the embedded-XML loop. In the plain branch above, the
        // result has already passed through jsonToXml once.
        if (centerStr.contains("{")) {
            centerStr=jsonToXml(centerStr);
        }
        stringBuilder.append(centerStr);
        stringBuilder.append(rightStr);
        System.out.println(stringBuilder.toString());
        return null;
    }

    /**
     * 尽量别用，把所有xpath都换成name()的方式去匹配xml字段，可以处理名称空间
     */
    public String resolveBizKey(SAXReader reader, String nodeKey, String body) throws Exception {
        // getBytes uses the platform default charset, so non-ASCII text depends on that setting.
        // The document is parsed before body is rewritten; the rewritten body is not passed back
        // to the reader.
        InputStream is = new ByteArrayInputStream(body.getBytes());
        Document document = reader.read(is);
        body = StringUtil.replaceSpecialSign(body);
        body = removeConfirmSign(body, 3);
        List<Node> nodeList = document.selectNodes(nodeKey);
        if (nodeList != null && nodeList.size() > 0) {
            Node node = nodeList.get(0);
            // Evaluates the same expression again from the first match. For an absolute path such
            // as //x, this selects from the whole document again, so texts of all matches are
            // joined, not just those under the first.
            List<Node> elementList = node.selectNodes(nodeKey);
            StringBuilder stringBuilder = new StringBuilder();
            for (Node element : elementList) {
                String elementStr = element.getText();
                stringBuilder.append(elementStr).append(",");
            }
            // Joins the texts with commas and drops the trailing one. An empty list gives null.
            String rtnVal = stringBuilder.length() <= 0 ? null : stringBuilder.substring(0, stringBuilder.length() - 1);

            return rtnVal;
        }

        return  null;
    }

    /**
     * Expects at least two entries; index 0 becomes SRC_COL_NAME and index 1 becomes BUS_COL_NAME.
     */
    private Map<String,String> initMap(String[] strings){
        Map<String,String> map = new HashMap<>();
        map.put("SRC_COL_NAME",strings[0]);
        map.put("BUS_COL_NAME",strings[1]);
        return map;
    }

    /**
     * 处理callback返回串中可能包含的 "意外" XML
     * 1.确认标记<?xml .. ?>
     * 2.CDATA：<![CDATA[ ... ]]>
     * 3.SOAP:beginStr -> <_.xmlns:_..."> Body <_.xmlns:_...> <../> </_.xmlns:_...>　...　</..>
     *       endStr -> <_.xmlns:_..."></_.xmlns:_...>
     * @param body
     * @param flag
     * @return
     */
    public static String removeConfirmSign(String body,int flag){
        // Flags outside 1 to 3 return the body unchanged.
        String res = body;
        switch (flag){
            case 1:
                // Cuts from the first "<?xml" through the first "?>". Only one declaration is
                // removed per call.
                if(res.contains("<?xml")&&res.contains("?>")){
                    int index1 = res.indexOf("<?xml");
                    int index2 = res.indexOf("?>");
                    String str1 = res.substring(0,index1);
                    String str2 = res.substring(index2+2);
                    res = str1+str2;
                }
                break;
            case 2:
                if(res.contains("<![CDATA[")&&res.contains("]]>")){
                    // Markers are replaced with spaces rather than removed, so adjacent text does
                    // not run together.
                    res = res.replace("<![CDATA[", " ").replace("]]>", " ");
                }
                break;
            case 3:
                //<soap:Body xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">\n<ns1:SupplierDataUpdateResponse xmlns:ns1="weaver.workflow.webservices.mdg.mdgSupplierService" >\n<ns1:out>\n<![CDATA[ {"RESULT":"0","MESSAGE":"成功"} ]]>\n</...:out>\n</ns1:SupplierDataUpdateResponse>\n</soap:Body>
                if(res.contains(":Body")){
                    String[] resStrArr = ResolverUtil.getRootBodyStr(res,"http://schemas.xmlsoap.org/soap/envelope/","/",true);
                    res = resStrArr!=null?resStrArr[0]:res;
                }
                if(res.contains(":Body")){
                    String[] resStrArr = ResolverUtil.getRootBodyStr(res,"http://schemas.xmlsoap.org/soap/envelope/","",true);
                    res = resStrArr!=null?resStrArr[0]:res;
                }
                // The SOAP 1.2 attempts require ":Body>", so a Body start tag that carries
                // attributes does not trigger them.
                if(res.contains(":Body>")){
                    String[] resStrArr = ResolverUtil.getRootBodyStr(res,"http://www.w3.org/2003/05/soap-envelope","/",true);
                    res = resStrArr!=null?resStrArr[0]:res;
                }
                if(res.contains(":Body>")){
                    String[] resStrArr = ResolverUtil.getRootBodyStr(res,"http://www.w3.org/2003/05/soap-envelope","",true);
                    res = resStrArr!=null?resStrArr[0]:res;
                }
                break;
            default:
                break;
        }
        return res;
    }

    public static String resolveBizKey(String key,String body){
        String nodeKey = "//*[local-name()='"+key+"']";
        StringBuilder res =new StringBuilder(resolveNodeBizKey(nodeKey, body));
        // The regex fallback runs only on an empty result. A parse failure returns "F" from
        // resolveNodeBizKey, which is not empty, so it skips the fallback.
        if(res ==null || "".equals(res.toString())){
            String str1 = StringUtil.replaceSpecialSign(body);
            // Matches only un-prefixed tags written exactly as <key>...</key>, non-greedily, in
            // the body after StringUtil.replaceSpecialSign.
            String signExpr1 = "<"+key+">(.*?)</"+key+">";
            for(String s : StringUtil.getStrBySign(str1,signExpr1)){
                res.append(s);
            }
            // When the joined matches contain a comma anywhere, the last character is dropped.
            if(res.toString().contains(",")){
                res =new StringBuilder(res.substring(0, res.length() - 1));
            }
            DSGCLogger.info("DSGC_LOGGING", null, "从XML结构节点解析关键字["+key+"]失败，正则匹配："+res.toString());
        }
        return res.toString();
    }

    /**
     * Returns the matched texts joined by commas, an empty string when nothing matches, or "F"
     * when parsing or XPath evaluation throws.
     */
    public static String resolveNodeBizKey(String nodeKey,String body) {
        StringBuilder res =new StringBuilder();
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(body.getBytes());
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(is);
            List<Node> nodeList = document.selectNodes(nodeKey);
            if (nodeList != null && nodeList.size() > 0) {
                Node node = nodeList.get(0);
                List<Node> elementList = node.selectNodes(nodeKey);
                StringBuilder stringBuilder = new StringBuilder();
                for (Node element : elementList) {
                    String elementStr = element.getText();
                    stringBuilder.append(elementStr).append(",");
                }
                // Same join rule as the instance resolveBizKey: comma-separated texts with the
                // trailing comma removed.
                String rtnVal = stringBuilder.length() <= 0 ? null : stringBuilder.substring(0, stringBuilder.length() - 1);
                res = new StringBuilder(rtnVal);
            }
        } catch (Exception e) {
            DSGCLogger.error("DSGC_LOGGING", e,"关键字["+nodeKey+"]解析失败！");
            return "F";
        } finally {
            // Runs on every path, including the early "F" return.
            DSUtils.close(is);
        }
        DSGCLogger.info("DSGC_LOGGING", null, "从XML结构节点解析关键字["+nodeKey+"]："+res.toString());
        return res.toString();
    }

    /**
     * Returns true only when a namespace-unaware DOM parse of the whole string succeeds. A failure
     * to set a parser feature also yields false, because the catch covers the factory setup.
     */
    private static boolean isXmlDocument(String rtnMsg) {
        boolean flag = true;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // 不解析外部实体
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            builder.parse(new InputSource(new StringReader(rtnMsg)));
       } catch (Exception e) {
            flag=false;
        }
        return flag;
    }

    /**
     * Sample response bodies grouped by shape: plain text, JSON objects and arrays, CDATA-wrapped
     * payloads, JSON carrying XML fragments, namespaced elements, and empty self-closing Body
     * elements.
     */
    public static void main(String[] args) throws Exception {
        String str01 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">OK</soapenv:Body>";
        String str02 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">[\"Result\",\"Success\"]</soapenv:Body>";
        String str03 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\"Result:Success\"</soapenv:Body>";
        String str11 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><data><![CDATA[<code>S</code><msg>成功！</msg>]]></data></soapenv:Body>";
        String str12 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">{ \"code\": \"S\", \"msg\": \"成功\" }</soapenv:Body>";
        String str13 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">[{ \"code\": \"S\", \"msg\": \"成功\" },{  \"code\": \"F\", \"msg\": \"失败\" }]</soapenv:Body>";
        String str14 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">{ \"code\":\"S\",\"data\": [{ \"code\":\"a\"},{\"code\":\"0\"}]}</soapenv:Body>";
        String str21 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><result><![CDATA[{\"code\":\"S\",\"msg\":\"成功\"}]]></soapenv:Body></result>";
        String str22 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><result><![CDATA[[{  \"code\": \"S\", \"msg\": \"成功\" },{  \"code\": \"F\", \"msg\": \"失败\" }]]]></soapenv:Body></result>";
        String str23 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><result><![CDATA[{ \"code\":\"S\",\"data\": [{ \"code\":\"a\"},{\"code\":\"0\"}]}]]></soapenv:Body></result>";
        String str31 = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">{\"code\":\"S\",\"msg\":\"<rtnCode>1</rtnCode>\"}</soap:Body> \n";
        String str32 = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n[\"code\", \"<rtnCode>2</rtnCode>\"]</soap:Body>";
        String str33 = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n[{ \"code\": \"S\", \"msg\": \"<rtnCode>2</rtnCode>\" },{  \"code\": \"F\", \"msg\": \"失败\" }]</soap:Body>";
        String str41 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"http://www.customer.example/OSBApp/MDG_317011_SendSupplier/Schemas/SendSupplier\"><a:code>S</a:code></soapenv:Body>";
        String str42 = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><ns1:ReceiveXmlDataResponse xmlns:ns1=\"http://itf.svrs.bs.nc/OutsideDataReceiveItf\"><return>{ \"flag\":0,\"msg\":\"组织编码不存在:103101\" }</return></ns1:ReceiveXmlDataResponse></soap:Body>";
        String str51 = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"/>";
        String str52 = "<soapenv:Body xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope/\"/>";
        String STR0000= "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">[{ \"from\": \"MES\", \"operate\": \"insert\", \"to\": \"SRM\", \"executor\": \"IntfSrmIqcServiceImpl\", \"paramMap\": { \"RECIVEORDER_NO\": \"122008170059\", \"RECIVEORDER_ITEM_NO\": \"5\", \"MATER_ID\": \"801007000630\", \"MATER_VERSION\": \"1\", \"LOT_NO\": \"2020081716\", \"IQC_RESULT\": \"01\", \"IQC_TIME\": \"2020/08/19 16:04:56\", \"IQC_BADTYPE\": \"\" } },{ \"from\": \"MES\", \"operate\": \"insert\", \"to\": \"SRM\", \"executor\": \"IntfSrmIqcServiceImpl\", \"paramMap\": { \"RECIVEORDER_NO\": \"122008170059\", \"RECIVEORDER_ITEM_NO\": \"5\", \"MATER_ID\": \"801007000630\", \"MATER_VERSION\": \"1\", \"LOT_NO\": \"2020081716\", \"IQC_RESULT\": \"01\", \"IQC_TIME\": \"2020/08/19 16:04:56\", \"IQC_BADTYPE\": \"\" } },{ \"from\": \"MES\", \"operate\": \"insert\", \"to\": \"SRM\", \"executor\": \"IntfSrmIqcServiceImpl\", \"paramMap\": { \"RECIVEORDER_NO\": \"122008170059\", \"RECIVEORDER_ITEM_NO\": \"5\", \"MATER_ID\": \"801007000630\", \"MATER_VERSION\": \"1\", \"LOT_NO\": \"2020081716\", \"IQC_RESULT\": \"01\", \"IQC_TIME\": \"2020/08/19 16:04:56\", \"IQC_BADTYPE\": \"\" } }]</soapenv:Body>";
        String STR001 = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n<ns1:SupplierDataUpdateResponse xmlns:ns1=\"weaver.workflow.webservices.mdg.mdgSupplierService\">\n<ns1:out>\n<![CDATA[ {\"RESULT\":\"0\",\"MESSAGE\":\"数据写入成功,message=<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\r\\n<ROOT><return><id>2522652<\\/id><returnnode>0<\\/returnnode><returnmessage>操作成功！<\\/returnmessage><\\/return><\\/ROOT>\\r\\n\",\"data\":{\"ZRECSYS\":\"\",\"IFID\":\"\",\"KEYID\":\"\"}} ]]>\n</ns1:out>\n</ns1:SupplierDataUpdateResponse>\n</soap:Body>";
        String STR002 = "{\"from\":\"ESB\",\"to\":\"SRM\",\"operate\":\"insert\",\"executor\":\"IntfSrmRecAndRetWebServiceImpl\",\"key\":\"\",\"paramMap\":{\"deliveryNo\":\"122011200015\",\"receiveNo\":\"DH2020112000023787\",\"goodsReturnNo\":\"DH2020112000023787\",\"companyCode\":\"ASD0109\",\"factoryCode\":\"ASD0109\",\"vendorCode\":\"V10201\",\"receiveDate\":\"2020-11-20\",\"aiFlag\":\"\",\"itemList\":[{\"deliveryItemNo\":\"1\",\"receiveItemNo\":\"1\",\"returnItemNo\":\"1\",\"orderNo\":\"CD202009122204\",\"itemNo\":\"290\",\"materialCode\":\"801001000048\",\"purchaseUnit\":\"EA\",\"receiveQty\":1002,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":1002},{\"deliveryItemNo\":\"2\",\"receiveItemNo\":\"2\",\"returnItemNo\":\"2\",\"orderNo\":\"CD202009122204\",\"itemNo\":\"840\",\"materialCode\":\"801001000642\",\"purchaseUnit\":\"EA\",\"receiveQty\":1000,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":1000},{\"deliveryItemNo\":\"3\",\"receiveItemNo\":\"3\",\"returnItemNo\":\"3\",\"orderNo\":\"CD202010192807\",\"itemNo\":\"350\",\"materialCode\":\"801001000642\",\"purchaseUnit\":\"EA\",\"receiveQty\":966,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":966}],\"billtype\":\"23\"}}";
    }

}
