/*
 * Manual run that parses a sample ESB log with dom4j and reads the service URI from its header.
 * The log is cut right after the opening logBD tag and closed again by hand, so only the header
 * elements are parsed and the JSON text inside the body is never read as XML. The transport URI is
 * then found with an XPath that matches by local name, so the namespace prefix does not matter.
 * Any parse or lookup failure is printed by the catch at the end.
 */
package com.minedex.dsgc.ystar;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class test {

	public static void main(String[] args) {
		// The sample has header fields, a namespaced transport element holding the uri, and a SOAP
		// body that carries JSON text instead of XML.
		String logXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<esbLog>\n" +
				"<logType>INST_RES</logType>\n" +
				"<logMsgId>9dafc150-3920-11eb-a8c4-005056b3ce4d</logMsgId>\n" +
				"<logTime>1607409781592</logTime>\n" +
				"<logOBId>9dafc150-3920-11eb-a8c4-005056b3ce4d</logOBId>\n" +
				"<logToSystem>ESB</logToSystem>\n" +
				"<con:transport xmlns:con=\"http://www.bea.com/wli/sb/context\">\n" +
				"<con:uri>/SAP/SRC/001001</con:uri>\n" +
				"</con:transport>\n" +
				"<logBD>\n" +
				" <soap-env:Body xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
				"{\n" +
				"  \"Z_EAI_EXP_MATERIAL\": {\n" +
				"    \"import\": {\n" +
				"      \"IS_COMMON\": {\n" +
				"        \"CALLBACKID\": \"\",\n" +
				"        \"INFOCODE\": \"\",\n" +
				"        \"MESSAGE\": \"\",\n" +
				"        \"TIME_BEGIN\": \"\",\n" +
				"        \"TIME_END\": \"\"\n" +
				"      },\n" +
				"      \"I_BEGDA\": \"2020-11-01\",\n" +
				"      \"I_BEGZT\": \"08:00:00\",\n" +
				"      \"I_ENDDA\": \"2020-12-07\",\n" +
				"      \"I_ENDZT\": \"00:00:00\"\n" +
				"    },\n" +
				"    \"export\": {\n" +
				"      \"ES_COMMON\": {\n" +
				"        \"CALLBACKID\": \"\",\n" +
				"        \"INFOCODE\": \"0\",\n" +
				"        \"MESSAGE\": \"成功\",\n" +
				"        \"TIME_BEGIN\": \"20201208144301\",\n" +
				"        \"TIME_END\": \"20201208144301\"\n" +
				"      },\n" +
				"      \"E_ENDDA\": \"2020-12-08\",\n" +
				"      \"E_ENDZT\": \"00:00:00\"\n" +
				"    },\n" +
				"    \"tables\": {\n" +
				"      \"ET_MAKT\": \"\",\n" +
				"      \"ET_MARA\": \"\",\n" +
				"      \"ET_MARC\": \"\",\n" +
				"      \"ET_MARD\": \"\",\n" +
				"      \"ET_MAT\": {\n" +
				"        \"row\": [{\n" +
				"                        \"MATNR\": \"T21-3570135\",\n" +
				"                        \"WERKS\": \"1000\",\n" +
				"                        \"LGPRO\": \"\",\n" +
				"                        \"LOGGR\": \"\",\n" +
				"                        \"KZKRI\": \"-\",                        \"MAKTX_CN\": \"Y&G传感器\",\n" +
				"                        \"MAKTX_EN\": \"/\",\n" +
				"                        \"SPART\": \"20\",\n" +
				"                        \"AUMNG\": \"0.000\",\n" +
				"                        \"MEINH\": \"EA\",\n" +
				"                        \"LVORM\": \"I\",\n" +
				"                        \"FORE1\": \"\",\n" +
				"                        \"FORE2\": \"\",\n" +
				"                        \"FORE3\": \"\",\n" +
				"                        \"FORE4\": \"ROH\",\n" +
				"                        \"FORE5\": \"\",\n" +
				"                        \"FORE6\": \"\",\n" +
				"                        \"FORE7\": \"\",\n" +
				"                        \"FORE8\": \"20201124\"\n" +
				"                    }]\n" +
				"      },\n" +
				"      \"ET_MVKE\": \"\",\n" +
				"      \"T_PROPERTY\": {\n" +
				"        \"row\": {\n" +
				"          \"NAME\": \"LINE_ET_MAT\",\n" +
				"          \"VALUE\": \"2196\"\n" +
				"        }\n" +
				"      }\n" +
				"    }\n" +
				"  }\n" +
				"}\n" +
				"</soap-env:Body>\n" +
				"</logBD>\n" +
				"<logFault/>\n" +
				"<logCustFault/>\n" +
				"</esbLog>";
		SAXReader reader = new SAXReader();
		try {
			// The 7 is the length of "<logBD>", so the cut ends right after that tag, and the
			// appended closing tags make the document well formed again. If "<logBD>" were
			// missing, indexOf gives -1, the end index becomes 6, the kept text is just "<?xml ",
			// and parsing fails into the catch.
			String beginStr = logXml.substring(0,logXml.indexOf("<logBD>")+7)+"</logBD><logFault/><logCustFault/></esbLog>";
			System.out.println(beginStr);
			// The text is encoded as UTF-8 to match the encoding named in its XML declaration.
			Document document = reader.read(new ByteArrayInputStream(beginStr.getBytes("UTF-8")));
			Element root = document.getRootElement();
			// local-name() ignores the con: prefix and its namespace. If nothing matches, the
			// result is null and the getText call below throws into the catch.
			Node uriNode = document.selectSingleNode("//*[local-name()='uri']");
			String uriNodeStr = uriNode.getText();
			// Makes a new random version 4 UUID string on each run.
			String trackId = UUID.randomUUID().toString();
			System.out.println(logXml);
		}catch (Exception e){
			// Any parse or lookup failure is printed with its stack trace, and main then ends
			// normally.
			e.printStackTrace();
		}
	}

}
