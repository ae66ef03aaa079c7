// Stand-in for Oracle Service Bus' com.bea.wli.sb.transports.RequestMetaData: a request's
// character encoding and transport headers (the user headers), and their XML as OSB writes it.
package com.bea.wli.sb.transports;

import java.util.Map;

public class RequestMetaData {

    private final String characterEncoding;
    private final Map<String, String> userHeaders;

    public RequestMetaData(String characterEncoding, Map<String, String> userHeaders) {
        this.characterEncoding = characterEncoding;
        this.userHeaders = userHeaders;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /** The con:request element (prefix con bound by the enclosing endpoint). */
    public String toXML() {
        StringBuilder xml = new StringBuilder("<con:request xmlns:tran=\"http://www.bea.com/wli/sb/transports\"><tran:headers>");
        for (Map.Entry<String, String> h : userHeaders.entrySet()) {
            xml.append("<tran:user-header name=\"").append(h.getKey()).append("\" value=\"").append(h.getValue()).append("\"/>");
        }
        xml.append("</tran:headers>");
        if (characterEncoding != null) {
            xml.append("<tran:encoding>").append(characterEncoding).append("</tran:encoding>");
        }
        return xml.append("</con:request>").toString();
    }
}
