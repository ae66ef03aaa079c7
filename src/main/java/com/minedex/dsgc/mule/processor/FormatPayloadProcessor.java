/*
 * Rewrites a Mule message's Map payload in place before it is sent on. Keys listed in
 * formatDateStr have their epoch-millisecond values turned into date strings using format. Then,
 * when bodyType is X_WWW_FORM_URLENCODED, the list under the data key is serialised into a
 * JSON-array string. Both steps mutate and return the same map, and process writes whatever
 * payloadObj holds back into the message.
 */
package com.minedex.dsgc.mule.processor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

/**
 * 格式化payloadObj的日期为特定格式 - 可为data:date 字典格式化 - json转x-www-form-urlencoded
 */
public class FormatPayloadProcessor implements MessageProcessor {

    // format date params
    protected String formatDateStr;
    /**
     * Pattern for SimpleDateFormat; setFormat can replace it, and an invalid pattern makes
     * formatPayloadDate throw.
     */
    protected String format = "yyyy-MM-dd HH:mm:ss";

    // content_type of http request body
    private static final int CONTENT_TYPE_JSON = 0;
    private static final int CONTENT_TYPE_XML = 1;
    private static final int X_WWW_FORM_URLENCODED = 2;
    /**
     * The default of -1 matches no case in the switch, so the payload is left unconverted.
     */
    protected int bodyType = -1;


    @Override
    public MuleEvent process(MuleEvent muleEvent) {
        MuleMessage message = muleEvent.getMessage();
        Object payloadObj = message.getPayload();
        if (payloadObj == null) {
            return muleEvent;
        }
        // A non-Map payload fails this cast outside the try, so the exception leaves process.
        Map<String, Object> payloadMap = (Map<String, Object>) payloadObj;
        System.out.println("payloadMap->" + payloadMap + " formatDateStr->" + formatDateStr);


        // 格式化特定的日期字段
        if (formatDateStr != null && formatDateStr.length() > 0) {
            // This call is also outside the try: a listed key whose value does not parse as a long
            // throws NumberFormatException out of process.
            payloadObj = this.formatPayloadDate(payloadMap, formatDateStr, format);
        }

        // 格式化POST请求参数的格式：json->x-www-form-urlencoded
        try {
            switch (bodyType) {
                case CONTENT_TYPE_JSON:
                    break;
                case CONTENT_TYPE_XML:
                    break;
                case X_WWW_FORM_URLENCODED:
                    payloadObj = this.jsonToXwwwFormData((Map<String, Object>) payloadObj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            message.setPayload(payloadObj);
            muleEvent.setMessage(message);
        }

        return muleEvent;
    }

    /**
     * 根据指定的key值，来format指定的value
     */
    private Map<String, Object> formatPayloadDate(Map<String, Object> payloadMap, String formatDateStr,
                                                  String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Iterator<Map.Entry<String, Object>> iterator = payloadMap.entrySet().iterator();
        // Keys are split on commas without trimming, so "a, b" yields " b", which matches only a
        // key that itself starts with a space.
        List<String> sfList = Arrays.asList(formatDateStr.split(","));
        for (String str : sfList) {
            System.out.println(str);
        }

        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            String key = String.valueOf(entry.getKey());

            System.out.println("key->" + key);
            if (sfList.contains(key)) {
                Object valueObj = entry.getValue();
                long value = Long.parseLong(String.valueOf(valueObj));
                // Example: a value of 0 becomes 28,800,000 ms (eight hours) before formatting; the
                // Date is then rendered in the JVM's default time zone.
                if ("T$INDT".equals(key) || "T$EXDT".equals(key)) {
                    value += (8 * 60 * 60 * 1000);
                }

                Date date = new Date(value);
                String str = sdf.format(date);
                System.out.println("key->" + key + " value->" + value + " format-str->" + str);
                // put on a key already present only replaces its value, so the entry-set iteration
                // goes on without a structural change.
                payloadMap.put(key, str);
            }
        }
        return payloadMap;
    }

    private Map<String, Object> jsonToXwwwFormData(Map<String, Object> payloadMap) {
        Iterator<Map.Entry<String, Object>> iterator = payloadMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            Object keyObj = entry.getKey();
            Object valueObj = entry.getValue();
            String k = String.valueOf(keyObj);
            String v = String.valueOf(valueObj);
            // Only the data entry is rewritten. Its value must be an ArrayList of Maps, or the
            // ClassCastException is caught in process. Every value becomes a quoted string, so a
            // number 1 is written as "1".
            if ("data".equals(k)) {
                StringBuffer sb = new StringBuffer("[");
                List<Map<String, String>> dataList = (ArrayList<Map<String, String>>) valueObj;
                // A null list writes nothing. Because v was set from String.valueOf(valueObj), the
                // entry then becomes the text "null".
                if (dataList != null && dataList.size() > 0) {
                    sb.append("{");
                    for (Map<String, String> map : dataList) {
                        for (String dataKey : map.keySet()) {
                            sb.append("\"" + escapeJson(dataKey) + "\":\"" + escapeJson(map.get(dataKey)) + "\",");
                        }
                        if (sb.charAt(sb.length() - 1) == ',') {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        // Each map drops its last "," then ends with "},{", so one map {a:1} yields
                        // [{"a":"1"},{].
                        sb.append("},{");
                    }
                }

                sb.append("]");
                // When any map was written, the trailing ",{]" is cut to "]", giving [{"a":"1"}];
                // an empty list stays "[]".
                if (sb.indexOf("{") > 0) {
                    int index = sb.indexOf(",{]");
                    v = sb.replace(index, index + 3, "]").toString();
                }


                payloadMap.put(k, v);
            }

            System.out.println("key->" + k + " value->" + v);
        }
        return payloadMap;
    }

    private static String escapeJson(Object value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too. Example: a"b becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    /**
     * These static getters expose the codes 0, 1 and 2 that setBodyType expects.
     */
    public static int getContentTypeJson() {
        return CONTENT_TYPE_JSON;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormatDateStr() {
        return formatDateStr;
    }

    public void setFormatDateStr(String formatDateStr) {
        this.formatDateStr = formatDateStr;
    }

    public static int getContentTypeXml() {
        return CONTENT_TYPE_XML;
    }

    public static int getxWwwFormUrlencoded() {
        return X_WWW_FORM_URLENCODED;
    }
}
