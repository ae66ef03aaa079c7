/*
 * Shared lookups for the impl1 resolvers. Each lookup reads the parsed body first, then falls back
 * to XPath lookups on the transport context and the message header. The inbound variants query the
 * inbound context and the OB variants the outbound one. The count and transID readers use only the
 * body. Subclasses implement startResolver and call these methods while they build their records.
 */
package com.minedex.dsgc.logging.resolver.impl1;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

import org.dom4j.Node;

public abstract class LoggingResolver1 extends LoggingResolver {

    public LoggingResolver1(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }
    
    @Override
    protected String getToken(){

        // Order: body messageID, then the inbound query parameter reqId, a header element whose
        // local name is reqId, then the inbound user-header reqId. A null or empty result becomes
        // "N/A", so callers never get null.
        String token = null;

        token = getNodeValueFromBodyStr("messageID");

        Node tokenNode = null;
        if(token == null)
            tokenNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");

        // Header and user-header lookups also run after a body hit; the body value is kept then.
        if(tokenNode == null)
            tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");

        if(tokenNode == null)
            tokenNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");

        if(token == null && tokenNode!=null)
            token = tokenNode.getText();

        if(token == null || "".equals(token)){
            token = "N/A";
        }

        return token;
    }


    @Override
    protected String getOBToken(){
        // Same lookup order as getToken but against the outbound context, and without the "N/A"
        // default, so this can return null or an empty string.
        String token = null;

        token = getNodeValueFromBodyStr("messageID");

        Node tokenNode = null;
        if(token == null)
            tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");

        if(tokenNode == null)
            tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");

        if(tokenNode == null)
            tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");

        if(token == null && tokenNode!=null)
            token = tokenNode.getText();

        return token;

    }

    @Override
    protected String getReqFrom(){
        // Unlike getToken, a reqFrom found in the header or the user-header replaces a body sender
        // value, because those lookups run whether or not the body had one; the inbound query
        // parameter is only tried when the body had none.
        String reqFrom = null;
        reqFrom = getNodeValueFromBodyStr("sender");
        Node reqFromNode = null;
        if(reqFrom == null)
            reqFromNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");

        if(reqFromNode == null)
            reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");

        if(reqFromNode == null)
            reqFromNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");

        if(reqFromNode != null)
            reqFrom = reqFromNode.getText();

        return reqFrom;
    }

    @Override
    protected String getOBReqFrom(){

        String reqFrom = null;

        reqFrom = getNodeValueFromBodyStr("sender");

        Node reqFromNode = null;
        if(reqFrom == null)
            reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");

        if(reqFromNode == null)
            reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");

        if(reqFromNode == null)
            reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");

        if(reqFromNode!=null)
            reqFrom = reqFromNode.getText();

        return reqFrom;

    }

    @Override
    protected long getReqMsgNum(){
        // The body count node parsed as a long; an absent or non-numeric value yields 0, e.g. "12"
        // gives 12 and "12a" gives 0.
        long count = 0;
        String countNode = getNodeValueFromBodyStr("count");
        if(countNode!=null){
            try{
                count = Long.parseLong(countNode);
            } catch (Exception e){

            }
        }
        return count;
    }

    @Override
    protected long getResMsgNum(){
        // Same parsing as getReqMsgNum, read from the same count node.
        long count = 0;
        String countNode = getNodeValueFromBodyStr("count");
        if(countNode!=null){
            try{
                count = Long.parseLong(countNode);
            } catch (Exception e){

            }
        }
        return count;
    }

    @Override
    protected String getBizKey1(){
        // transID passed through splitSpecifyLengthStr with a limit of 90; null when the body has
        // no transID. getBizKey2 reads the same node the same way.
        String bizKey = null;
        String bizKeyNode = getNodeValueFromBodyStr("transID");
        if(bizKeyNode!=null)
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        return bizKey;
    }

    @Override
    protected String getBizKey2(){
        String bizKey = null;
        String bizKeyNode = getNodeValueFromBodyStr("transID");
        if(bizKeyNode!=null)
            bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
        return bizKey;
    }

}
