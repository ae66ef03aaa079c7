package com.minedex.dsgc.common.utils;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * 通用工具类：字符串截取、异常信息、XML/JSON节点取值、URL参数、服务器名称等
 */
public class CommonUtils {

    public static final String DFT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 按UTF-8字节长度截取字符串，使其能写入指定长度的字段；不截断多字节字符
     */
    public static String splitSpecifyLengthStr(String str, int maxBytes) {
        if (str == null || str.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return str;
        }
        int bytes = 0;
        int end = 0;
        while (end < str.length()) {
            int cp = str.codePointAt(end);
            int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + len > maxBytes) {
                break;
            }
            bytes += len;
            end += Character.charCount(cp);
        }
        return str.substring(0, end);
    }

    /**
     * 异常的完整堆栈信息
     */
    public static String getExceptionTrackDetailInfo(Throwable e) {
        if (e == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * 按字符串截取方式获取节点值：XML取&lt;node&gt;或&lt;ns:node&gt;的内容，JSON取"node"的值；不存在时返回null
     */
    public static String getNodeValueBySubString(String txt, String format, String nodeName) {
        if (txt == null || nodeName == null) {
            return null;
        }
        if ("JSON".equals(format)) {
            int idx = txt.indexOf("\"" + nodeName + "\"");
            if (idx < 0) {
                return null;
            }
            int pos = txt.indexOf(':', idx + nodeName.length() + 2);
            if (pos < 0) {
                return null;
            }
            pos++;
            while (pos < txt.length() && Character.isWhitespace(txt.charAt(pos))) {
                pos++;
            }
            if (pos >= txt.length()) {
                return null;
            }
            if (txt.charAt(pos) == '"') {
                StringBuilder sb = new StringBuilder();
                for (int i = pos + 1; i < txt.length(); i++) {
                    char c = txt.charAt(i);
                    if (c == '\\' && i + 1 < txt.length()) {
                        sb.append(txt.charAt(++i));
                    } else if (c == '"') {
                        return sb.toString();
                    } else {
                        sb.append(c);
                    }
                }
                return null;
            }
            int end = pos;
            while (end < txt.length() && ",}] \r\n\t".indexOf(txt.charAt(end)) < 0) {
                end++;
            }
            String value = txt.substring(pos, end);
            return "null".equals(value) ? null : value;
        }
        int start = -1;
        String endTag = null;
        int idx = 0;
        while ((idx = txt.indexOf('<', idx)) >= 0) {
            int nameEnd = idx + 1;
            while (nameEnd < txt.length() && " />\r\n\t".indexOf(txt.charAt(nameEnd)) < 0) {
                nameEnd++;
            }
            String tag = txt.substring(idx + 1, nameEnd);
            if (tag.equals(nodeName) || tag.endsWith(":" + nodeName)) {
                int close = txt.indexOf('>', nameEnd);
                if (close < 0) {
                    return null;
                }
                if (txt.charAt(close - 1) == '/') {
                    return "";
                }
                start = close + 1;
                endTag = "</" + tag + ">";
                break;
            }
            idx = nameEnd;
        }
        if (start < 0) {
            return null;
        }
        int end = txt.indexOf(endTag, start);
        return end < 0 ? null : txt.substring(start, end);
    }

    /**
     * 日期格式化，格式为空时取yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateToStr(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern == null ? DFT_DATE_FORMAT : pattern).format(date);
    }

    /**
     * 在URL参数串（a=1&b=2）中增加或替换参数key=value，返回以?开头的参数串
     */
    public static String addParam1ToUrlParamsStr(String params, String key, String value) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        covertUrlParamsToMap(params, map);
        map.put(key, value);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> en : map.entrySet()) {
            sb.append(sb.length() == 0 ? "?" : "&").append(en.getKey()).append("=")
                    .append(en.getValue() == null ? "" : en.getValue());
        }
        return sb.toString();
    }

    /**
     * 解析URL参数串k=v&...，合并到给定的Map中（为空时新建）
     */
    public static Map<String, String> covertUrlParamsToMap(String params, Map<String, String> into) {
        if (into == null) {
            into = new HashMap<String, String>();
        }
        if (params == null) {
            return into;
        }
        if (params.startsWith("?")) {
            params = params.substring(1);
        }
        for (String kv : params.split("&")) {
            if (kv.length() == 0) {
                continue;
            }
            int idx = kv.indexOf('=');
            if (idx < 0) {
                into.put(kv, "");
            } else {
                into.put(kv.substring(0, idx), kv.substring(idx + 1));
            }
        }
        return into;
    }

    public static boolean getIsXMLByContentType(String contentType) {
        return contentType != null && contentType.toLowerCase().contains("xml");
    }

    public static boolean getIsJsonByContentType(String contentType) {
        return contentType != null && contentType.toLowerCase().contains("json");
    }

    /**
     * 根节点的值是否为XML（根节点下含有子元素）
     */
    public static boolean getRootNodeValueIsXml(String txt) {
        Element root = parseRoot(txt);
        return root != null && root.elements().size() > 0;
    }

    /**
     * 以DOM方式获取根节点的内容（内部XML）
     */
    public static String getRootNodeTextValueByDom(String txt) {
        Element root = parseRoot(txt);
        if (root == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Node node : root.content()) {
            if (!(node instanceof Namespace)) { // the root's namespace declarations are not part of its content
                sb.append(node.asXML());
            }
        }
        String value = sb.toString().trim();
        return value.length() == 0 ? null : value;
    }

    /**
     * 以字符串截取方式获取根节点的内容
     */
    public static String getRootNodeTextValueBySubString(String txt) {
        if (txt == null) {
            return null;
        }
        String value = txt.trim();
        if (value.startsWith("<?")) {
            value = value.substring(value.indexOf("?>") + 2).trim();
        }
        int start = value.indexOf('>');
        int end = value.lastIndexOf("</");
        if (!value.startsWith("<") || start < 0 || end < start) {
            return null;
        }
        value = value.substring(start + 1, end).trim();
        if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
            value = value.substring(9, value.length() - 3);
        }
        return value.length() == 0 ? null : value;
    }

    /**
     * 根节点下的所有子元素
     */
    public static List<Node> getRootNodeAllSubNodesByDom(String txt) {
        Element root = parseRoot(txt);
        return root == null ? null : root.selectNodes("*");
    }

    /**
     * 当前服务器名称：weblogic.Name，其次server.Name，否则为UNKNOWN
     */
    public static String getServerName() {
        String name = System.getProperty("weblogic.Name");
        if (name == null || name.length() == 0) {
            name = System.getProperty("server.Name");
        }
        return name == null || name.length() == 0 ? SystemEnvConstants.UNKNOWN : name;
    }

    /**
     * FND_PROPERTIES中指定的服务器名称，未配置时取主机名
     */
    public static String getSpecifiedServerName(String key) {
        String name = FndPropertiesHelper.getPropertyValue(key);
        if (name != null && name.trim().length() > 0) {
            return name.trim();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return SystemEnvConstants.UNKNOWN;
        }
    }

    private static Element parseRoot(String txt) {
        if (txt == null || txt.trim().length() == 0) {
            return null;
        }
        try {
            Document doc = DocumentHelper.parseText(txt.trim());
            return doc.getRootElement();
        } catch (Exception e) {
            return null;
        }
    }
}
