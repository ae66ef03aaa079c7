/*
 * Supplies shared field-lookup helpers for report-message resolvers. Each getter tries a fixed
 * chain of sources and returns the first non-empty value: report body text, then report variables,
 * and for some fields XPath lookups in the inbound or outbound transport and header. The
 * OB-prefixed variants read the outbound document where the plain ones read the inbound one, and
 * getOBToken has no random fallback. Subclasses call these while filling insert statements, so the
 * chain order decides which source wins when several are present.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.util.UUID;

import org.dom4j.Node;

public abstract class LoggingResolver2 extends LoggingResolver {

    public LoggingResolver2(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }



    /**
     * Never returns null or empty. The chain is docCode, then businessKey, then three reqId
     * lookups: an inbound query parameter, any header element named reqId whatever its namespace,
     * and an inbound user header. If all of them come up empty, a random UUID is used, so two
     * reports without an id get unrelated tokens.
     */
    protected String getToken() {

        String token = null;
        token = getNodeValueFromBodyStr("docCode");
        if (token == null || token.length() == 0) {
            token = getNodeValueFromReportVar("businessKey");
        }
        if (token == null || token.length() == 0) {
            // Each later lookup runs only when the earlier node was not found. A node that is
            // found but has empty text still ends the chain, and the token stays empty until the
            // UUID fallback.
            Node tokenNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
            if (tokenNode == null) {
                tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");
            }
            if (tokenNode == null) {
                tokenNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
            }
            if (tokenNode != null) {
                token = tokenNode.getText();
            }
        }
        if (token == null || "".equals(token)) {
            token = UUID.randomUUID().toString();
        }

        return token;
    }

    /**
     * Follows the same chain as getToken but against the outbound document, with no UUID fallback.
     * It can therefore return null or an empty string, which OBLoggingResolver writes as-is.
     */
    protected String getOBToken() {

        String token = null;
        token = getNodeValueFromBodyStr("docCode");
        if (token == null || token.length() == 0) {
            token = getNodeValueFromReportVar("businessKey");
        }
        if (token == null || token.length() == 0) {
            Node tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
            if (tokenNode == null) {
                tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");
            }
            if (tokenNode == null) {
                tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
            }
            if (tokenNode != null) {
                token = tokenNode.getText();
            }
        }

        return token;
    }

    /**
     * Returns the source system: body field source, then report variable Sender, then reqFrom from
     * the inbound query parameters, any header element, or the inbound user headers. Returns null
     * if none is found.
     */
    protected String getReqFrom() {
        String reqFrom = null;
        //1、尝试从上报体中获取
        reqFrom = getNodeValueFromBodyStr("source");
        if (reqFrom == null || reqFrom.length() == 0) {
            reqFrom = getNodeValueFromReportVar("Sender");
        }
        //2、尝试从inbound消息transport中获取
        if (reqFrom == null || reqFrom.length() == 0) {
            Node reqFromNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
            if (reqFromNode == null) {
                reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");
            }
            if (reqFromNode == null) {
                reqFromNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
            }
            if (reqFromNode != null) {
                reqFrom = reqFromNode.getText();
            }
        }
        return reqFrom;
    }

    /**
     * Outbound counterpart of getReqFrom. Only the two transport lookups read the outbound
     * document; the header lookup is the same one.
     */
    protected String getOBReqFrom() {
        String reqFrom = null;
        //1、尝试从上报体中获取
        reqFrom = getNodeValueFromBodyStr("source");
        if (reqFrom == null || reqFrom.length() == 0) {
            reqFrom = getNodeValueFromReportVar("Sender");
        }
        //2、尝试从outbound消息transport中获取
        if (reqFrom == null || reqFrom.length() == 0) {
            Node reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
            if (reqFromNode == null) {
                reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");
            }
            if (reqFromNode == null) {
                reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
            }
            if (reqFromNode != null) {
                reqFrom = reqFromNode.getText();
            }
        }
        return reqFrom;
    }

    /**
     * Returns the target system. logToSystem is read directly from the raw report data before
     * target and Receiver are tried, and the result may be null.
     */
    protected String getToSystemCode() {
        String toSystemCode = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logToSystem");
        if (toSystemCode == null || toSystemCode.length() == 0) {
            toSystemCode = getNodeValueFromBodyStr("target");
        }
        if (toSystemCode == null || toSystemCode.length() == 0) {
            toSystemCode = getNodeValueFromReportVar("Receiver");
        }

        return toSystemCode;
    }

    /**
     * Only a null businessKey is skipped; an empty string is still passed to splitSpecifyLengthStr
     * with 90.
     */
    protected String getBizKey1() {
        String bizKey = null;
        String bizKeyNode = getNodeValueFromReportVar("businessKey");
        if (bizKeyNode != null) {
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        }
        return bizKey;
    }

    /**
     * Works like getBizKey1 but reads the businessKey1 variable. OBResLoggingResolver stores this
     * value in its job row.
     */
    protected String getBizKey2() {
        String bizKey = null;
        String bizKeyNode = getNodeValueFromReportVar("businessKey1");
        if (bizKeyNode != null) {
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        }
        return bizKey;
    }

    /**
     * Body field docType wins, with report variable businessType as the fallback. Returns null
     * when both are missing.
     */
    protected String getBizType() {
        String bizType = null;
        bizType = getNodeValueFromBodyStr("docType");
        if (bizType == null || bizType.length() == 0) {
            bizType = getNodeValueFromReportVar("businessType");
        }
        return bizType;
    }

    /**
     * Reads only the body field property, with no report-variable fallback, and passes it through
     * the same 90 argument as the business keys.
     */
    protected String getExtraAttr1() {
        String extraAttr1 = null;
        extraAttr1 = getNodeValueFromBodyStr("property");
        if (extraAttr1 != null) {
            extraAttr1 = CommonUtils.splitSpecifyLengthStr(extraAttr1, 90);
        }
        return extraAttr1;
    }

}
