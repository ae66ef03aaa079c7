/*
 * Computes a request signature from a parameter set, a secret key and a request time, with no
 * state kept between calls. The placeholder constant marks text in the built string that is
 * replaced by the request time before hashing.
 */
package com.minedex.dsgc.ystar.jac;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 请求参数签名
 */
public class SecretUtil {

    public static final String REQUEST_TIME_HOLDER = "{{request_time}}";

    /**
     * 请求签名：参数按参数名升序拼成 k1=v1&k2=v2&...（值为空的参数不参与），末尾拼上 key=密钥，
     * 其中的占位符 {{request_time}} 换成请求时间 requestTime，取 UTF-8 字节的 MD5，返回大写十六进制。
     */
    public static String encodeSign(Set<Map.Entry<String, Object>> params, String secretKey, String requestTime)
            throws NoSuchAlgorithmException {
        // TreeMap orders names by String.compareTo, which is case-sensitive, so "B" sorts before
        // "a".
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> entry : params) {
            // Drops null values and values whose string form is empty; e.g. {b=2, a=1, c=""} with
            // key "k" builds "a=1&b=2&key=k".
            if (entry.getValue() != null && String.valueOf(entry.getValue()).length() > 0) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        sb.append("key=").append(secretKey);
        // The replacement runs over the whole built string, so the placeholder is replaced in
        // keys, values and the secret key alike.
        String text = sb.toString().replace(REQUEST_TIME_HOLDER, requestTime);

        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            // Two upper-case hex digits per byte; the 16 MD5 bytes give a 32-character sign.
            sign.append(String.format("%02X", b));
        }
        return sign.toString();
    }
}
