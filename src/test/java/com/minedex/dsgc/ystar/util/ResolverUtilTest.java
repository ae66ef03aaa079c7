/*
 * Checks that business keys can be pulled from callback bodies: ResolverUtil.resolverBody reads
 * keys from a JSON body wrapped in a SOAP Body, and JsonUtil.resolveBizKey reads them from an XML
 * body.
 */
package com.minedex.dsgc.ystar.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Business keys read from sample callback bodies.
 */
class ResolverUtilTest {

    @Test
    void businessKeyFromJsonAndFromXmlBodies() {
        String json = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">{\"from\":\"ESB\",\"paramMap\":"
                + "{\"deliveryNo\":\"122011200015\",\"itemList\":[{\"orderNo\":\"CD01\",\"receiveQty\":1002},{\"orderNo\":\"CD02\",\"receiveQty\":966}]}}</soapenv:Body>";
        assertEquals("122011200015", ResolverUtil.resolverBody(json, "deliveryNo", 2));
        // A key that occurs once per item of a list gives every value, joined by commas in list
        // order: CD01 then CD02.
        assertEquals("CD01,CD02", ResolverUtil.resolverBody(json, "orderNo", 1));
        assertEquals("1002,966", ResolverUtil.resolverBody(json, "receiveQty", 1));
        // Asking for paramMap, whose value is an object rather than a string, is expected to give
        // S.
        assertEquals("S", ResolverUtil.resolverBody(json, "paramMap", 0));

        String xml = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"http://example/a\">"
                + "<a:result><a:code>S</a:code><items><code>a</code></items></a:result></soapenv:Body>";
        // Both the prefixed a:code and the unprefixed code inside items match the key, so the two
        // values come back joined in document order as S,a.
        assertEquals("S,a", JsonUtil.resolveBizKey("code", xml));
    }
}
