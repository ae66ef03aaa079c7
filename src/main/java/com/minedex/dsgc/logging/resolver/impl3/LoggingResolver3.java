/*
 * Supplies the shared field-extraction rules for the impl3 resolvers. Each override pulls one
 * logging attribute from the report message, trying sources in a fixed order and normalising
 * missing or overlong values. The sources are the body text, report variables, the raw data value,
 * and XPath lookups on the inbound, outbound and header documents. The inbound and outbound
 * variants differ only in which context document their transport lookups query. The subclasses
 * supply startResolver and call these getters while building their rows and queued entities.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

import java.util.UUID;

import org.dom4j.Node;

public abstract class LoggingResolver3 extends LoggingResolver {

    public LoggingResolver3(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    protected String getToken() {
        //日志中的token是从报文中取来的，因此必须通过getNodeValueFromReportVar方法获得
        String token = getNodeValueFromReportVar("ConversationIdentifier");
        // A missing or empty ConversationIdentifier becomes "N/A", so this never returns null or
        // an empty string.
        if (token == null || "".equals(token)) {
            token = "N/A";
        }
        return token;
    }
    @Override
    protected String getOBToken() {
        //日志中的token是从报文中取来的，因此必须通过getNodeValueFromReportVar方法获得
        String token = getNodeValueFromReportVar("ConversationIdentifier");
        // This reads the same report variable as getToken, so both tokens always match for a given
        // message.
        if (token == null || "".equals(token)) {
            token = "N/A";
        }
        return token;
    }

    /**
     * 获得请求发起系统
     *
     * @return
     */
    @Override
    protected String getReqFrom() {
        // Sources are tried in this order: body "source", report variable "Sender", inbound query
        // parameter reqFrom, any header element whose local name is reqFrom, and inbound
        // user-header reqFrom; the result is null if none yields a value.
        String reqFrom = null;

        reqFrom = getNodeValueFromBodyStr("source");
        if (reqFrom == null || reqFrom.length() == 0) {
            reqFrom = getNodeValueFromReportVar("Sender");
        }
        if (reqFrom == null || reqFrom.length() == 0) {
            // Each later node lookup runs only while the previous one found no node; the text of
            // the first node found is returned as is, even if it is empty.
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
     * 获得请求发起系统
     *
     * @return
     */
    @Override
    protected String getOBReqFrom() {
        // This uses the same chain as getReqFrom, but the query-parameter and user-header lookups
        // read the outbound document; the header lookup is the same in both.
        String reqFrom = null;

        reqFrom = getNodeValueFromBodyStr("source");
        if (reqFrom == null || reqFrom.length() == 0) {
            reqFrom = getNodeValueFromReportVar("Sender");
        }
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
     * 获得外部/下游系统
     *
     * @return
     */
    @Override
    protected String getToSystemCode() {
        // The order is logToSystem from the raw data value, then body "target", then report
        // variable "Receiver"; the result may be null.
        String toSystemCode = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logToSystem");
        if (toSystemCode == null || toSystemCode.length() == 0) {
            toSystemCode = getNodeValueFromBodyStr("target");
        }
        if (toSystemCode == null || toSystemCode.length() == 0) {
            toSystemCode = getNodeValueFromReportVar("Receiver");
        }

        return toSystemCode;
    }

    @Override
    protected String getBizKey1() {
        // BusinessKey goes through splitSpecifyLengthStr with limit 90; a missing key stays null
        // rather than being replaced.
        String bizKey = null;
        String bizKeyNode = getNodeValueFromReportVar("BusinessKey");
        if (bizKeyNode != null) {
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        }

        return bizKey;
    }

    @Override
    protected String getBizKey2() {
        // This follows the same rule as getBizKey1 but reads report variable BusinessKey1.
        String bizKey = null;
        String bizKeyNode = getNodeValueFromReportVar("BusinessKey1");
        if (bizKeyNode != null) {
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        }

        return bizKey;
    }

    @Override
    protected String getBizType() {
        // The value is returned as found, with no length limit or fallback.
        return getNodeValueFromReportVar("BusinessType");
    }

    @Override
    protected String getExtraAttr1(){
        String extraAttr1 = getNodeValueFromReportVar("objectKey");
        // objectKey is limited through splitSpecifyLengthStr with 190; when it is missing or
        // empty, a random UUID is returned, so this never yields null.
        if (extraAttr1 != null && extraAttr1.length()>0){
            extraAttr1 = CommonUtils.splitSpecifyLengthStr(extraAttr1, 190);
        } else {
            extraAttr1 = UUID.randomUUID().toString();
        }
        return extraAttr1;
    }

    @Override
    protected String getExtraAttr2(){
        String extraAttr2 = getNodeValueFromReportVar("serviceName");
        // serviceName is limited with 90, and it gets the same random-UUID fallback when missing
        // or empty.
        if (extraAttr2 != null && extraAttr2.length()>0){
            extraAttr2 = CommonUtils.splitSpecifyLengthStr(extraAttr2, 90);
        } else {
            extraAttr2 = UUID.randomUUID().toString();
        }
        return extraAttr2;
    }
}
