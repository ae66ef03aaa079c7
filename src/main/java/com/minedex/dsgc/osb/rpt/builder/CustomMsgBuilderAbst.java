/*
 * Shared helpers that builders call to turn parts of an OSB message context into text for report
 * messages. Each helper reads one piece (header, body, inbound or outbound endpoint, fault, or a
 * named context variable) and returns its text, falling back to an empty string when that piece is
 * absent. Variable values that are XmlObject are rendered with xmlText, and other values with
 * toString. The outbound id is state shared through the context: setOBIdentifyUUID stores a fresh
 * UUID in obIdVar and getOBIdentifyUUID reads it back, so a request-side build must run before the
 * matching response-side build for the two reports to carry the same id.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.EndpointType;
import com.bea.wli.sb.context.FaultType;
import com.bea.wli.sb.context.InboundEndpoint;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.context.OutboundEndpoint;
import com.bea.wli.sb.pipeline.PipelineException;
import com.minedex.dsgc.common.utils.CommonUtils;

import java.util.UUID;

import org.apache.xmlbeans.XmlObject;

/**
 * 定制报文生成规则 抽象父类
 * 
 * 
 */
public abstract class CustomMsgBuilderAbst implements CustomMsgBuilder {

    /**
     * 从context中获取头部SOAP报文
     * 
     * @param context
     * @return 头部SOAP报文
     * @throws PipelineException
     */
    public String getHeaderTxt(MessageContext context) throws PipelineException {
        // The header is rendered with xmlText, so the result holds the header element and its
        // content as XML text.
        return context.getHeader().xmlText();
    }

    /**
     * 从context中获取body部SOAP报文，获取失败时返回包含异常信息的body
     * 
     * @param context
     * @return body部SOAP报文
     * @throws PipelineException
     */
    public String getBodyTxt(MessageContext context) throws PipelineException {
        try {
            // Unlike the header, the body is rendered with toString. Any exception while reading
            // it is caught, and the method returns a SOAP Body holding an error element with the
            // exception detail, so the report is still produced.
            return context.getBody().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + "  <error>"
                    + CommonUtils.getExceptionTrackDetailInfo(e) + "</error>\n" + "</soapenv:Body>";
        }
    }

    /**
     * 从context中获取InboundEndpoint信息
     * 
     * @param context
     * @return 入向端点信息
     * @throws PipelineException
     */
    public String getInboundTxt(MessageContext context) throws PipelineException {

        InboundEndpoint ibEd = context.getInbound();

        // With no inbound endpoint in the context, an empty string is returned, which leaves logIB
        // empty in the report.
        if (ibEd != null) {
            // toXML is cast to EndpointType so that xmlText can be called on it.
            return ((EndpointType) ibEd.toXML()).xmlText();
        }

        return "";
    }

    /**
     * 从context中获取OutboundEndpoint信息
     * 
     * @param context
     * @return 出向端点信息
     * @throws PipelineException
     */
    public String getOutboundTxt(MessageContext context) throws PipelineException {
        // Mirrors getInboundTxt for the outbound endpoint; a missing endpoint yields an empty
        // string, so logOB stays empty.
        OutboundEndpoint obEd = context.getOutbound();

        if (obEd != null) {
            return ((EndpointType) obEd.toXML()).xmlText();
        }

        return "";
    }

    /**
     * 获取指定变量的文本值
     * 
     * @param context
     * @param varName
     *            变量名称
     * @return 变量的文本值，变量名为空或变量不存在时返回空串
     * @throws PipelineException
     */
    public String getVariableStrValue(MessageContext context, String varName) throws PipelineException {
        // A null, empty or whitespace-only name such as "  " returns an empty string without
        // reading the context. SOB builders reach this case when their selector has nothing after
        // the colon.
        if (varName == null || varName.trim().length() == 0) {
            return "";
        }

        Object varValueObj = context.getVariableValue(varName);

        if (varValueObj != null) {
            // XmlObject values are serialized with xmlText; any other value falls back to
            // toString.
            if (varValueObj instanceof XmlObject) {
                XmlObject varValueXo = (XmlObject) varValueObj;
                return varValueXo.xmlText();
            } else {
                return varValueObj.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * 从context中根据toSystem变量获取目标系统的文本形式的信息
     * 
     * @param context
     * @return 对应的目标系统配置信息
     * @throws PipelineException
     */
    public String getToSystemVarValue(MessageContext context) throws PipelineException {
        // Same lookup as getVariableStrValue, fixed to the toSystem variable and without the name
        // check.
        final String TO_SYSTEM_VAR_NAME = "toSystem";
        Object varValueObj = context.getVariableValue(TO_SYSTEM_VAR_NAME);
        if (varValueObj != null) {
            if (varValueObj instanceof XmlObject) {
                XmlObject varValueXo = (XmlObject) varValueObj;
                return varValueXo.xmlText();
            } else {
                return varValueObj.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * 获取上报的变量定义报文内容
     * 
     * @param context
     * @return String
     * @throws PipelineException
     */
    public String getReportVar(MessageContext context) throws PipelineException {
        // Same lookup for the ReportVar variable, whose text goes into the srpv element.
        final String REPORT_VAR_NAME = "ReportVar";
        Object varValueObj = context.getVariableValue(REPORT_VAR_NAME);
        if (varValueObj != null) {
            if (varValueObj instanceof XmlObject) {
                XmlObject varValueXo = (XmlObject) varValueObj;
                return varValueXo.xmlText();
            } else {
                return varValueObj.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * 获取上报的流水设置 字段值
     * 
     * @param context
     * @return String
     * @throws PipelineException
     */
    public String getServNOValue(MessageContext context) throws PipelineException {
        // Same lookup for the sn variable, whose text goes into the sn element of every report.
        final String serviceNOVarName = "sn";
        Object varValueObj = context.getVariableValue(serviceNOVarName);
        if (varValueObj != null) {
            if (varValueObj instanceof XmlObject) {
                XmlObject varValueXo = (XmlObject) varValueObj;
                return varValueXo.xmlText();
            } else {
                return varValueObj.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * 获取出向业务唯一识别id
     * 
     * @param context
     * @return String
     * @throws PipelineException
     */
    public String getOBIdentifyUUID(MessageContext context) throws PipelineException {
        // Unlike the other lookups, this one uses toString even when the value is an XmlObject. If
        // obIdVar is unset, it returns an empty string.
        final String obIdVarName = "obIdVar";
        Object obj = context.getVariableValue(obIdVarName);
        if (obj != null) {
            return obj.toString();
        } else {
            return "";
        }
    }

    /**
     * 设置出向业务唯一识别id
     * 
     * @param context
     * @return String 返回 具体值
     * @throws PipelineException
     */
    public String setOBIdentifyUUID(MessageContext context) throws PipelineException {
        final String obIdVarName = "obIdVar";

        // Each call makes a new random UUID and overwrites obIdVar. A second request-side build in
        // the same flow therefore replaces the id that a later response lookup would return.
        String uuid = UUID.randomUUID().toString();

        context.setVariableValue(obIdVarName, uuid);
        return uuid;
    }

    /**
     * 获取错误异常
     * 
     * @param context
     * @return String
     * @throws PipelineException
     */
    public String getFaultStr(MessageContext context) throws PipelineException {

        // With no fault in the context, an empty string is returned, so logFault stays empty on a
        // successful call.
        String fault = "";
        FaultType ft = context.getFault();
        if (ft != null) {
            fault = ft.xmlText();
        }

        return fault;
    }

}
