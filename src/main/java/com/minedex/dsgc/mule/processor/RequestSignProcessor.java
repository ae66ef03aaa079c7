/*
 * Signs a Map payload for an outgoing HTTP request when a secret key is set. It computes a
 * signature over the entries while request_time holds a placeholder, then writes the current time
 * and the signature into the same map. With no key, the event passes through unchanged.
 */
package com.minedex.dsgc.mule.processor;

import com.minedex.dsgc.ystar.jac.SecretUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.StringUtils;

/**
 * 对http请求参数进行签名的processor，可携带密钥参数
 */
public class RequestSignProcessor implements MessageProcessor {

    protected String secretKey;

    public RequestSignProcessor() {

    }

    public RequestSignProcessor(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public MuleEvent process(MuleEvent muleEvent) {
        try {
            // Any exception, including a failed cast of a non-Map payload, is printed, and the
            // finally block still returns the event. If encodeSign throws, the map keeps the
            // placeholder request_time.
            if (!StringUtils.isBlank(secretKey)) {
                MuleMessage message = muleEvent.getMessage();
                Object payloadObj = message.getPayload();
                if (payloadObj == null) {
                    return muleEvent;
                }
                Map<String, Object> params = (Map<String, Object>) payloadObj;
                System.out.println("payloadMap->" + params);

                // Time is taken to the second in the JVM's default time zone; the same dateStr is
                // passed to encodeSign and stored as request_time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String dateStr = sdf.format(date);

                // 签名时 request_time 先用占位符，签名后再填入实际时间
                params.put("request_time", "{{request_time}}");
                String sign = SecretUtil.encodeSign(params.entrySet(), secretKey, dateStr);
                params.put("request_time", dateStr);
                // The new sign value is added only after encodeSign has returned.
                params.put("sign", sign);
                message.setPayload(params);
                muleEvent.setMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return muleEvent;
        }
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
