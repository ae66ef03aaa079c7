/*
 * Extracts correlation fields for a logged message from its body and its XML transport metadata,
 * for the resolver subclasses that write log rows. Each lookup tries a body value first. It then
 * tries XPath lookups on the inbound or outbound context and on the header. The plain methods read
 * the inbound context and the OB variants read the outbound one. Count and business-key lookups
 * read only the body.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.CommonUtils;

import org.dom4j.Node;

public abstract class LoggingResolver1 extends LoggingResolver {

  public LoggingResolver1(ReportMsgEntity rptMsg, String logType) {
    super(rptMsg, logType);
  }

  @Override
  protected String getToken() {
    String token = null;
    //优先级0:body json
    token = this.getNodeValueFromBodyStr("messageID");

    //优先级1
    Node tokenNode = null;

    if (token == null) {
      //优先级2
      tokenNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
    }

    // This also runs when the body supplied a token; the getText step below keeps the body value in
    // that case.
    if (tokenNode == null) {
      tokenNode = this.getSingeNodeFromHeader("//*[local-name()='reqId']");
    }

    if (tokenNode == null) {

      tokenNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");

    }

    if (token == null && tokenNode != null) {
      token = tokenNode.getText();
    }

    if (token == null || "".equals(token)) {
      token = "N/A";
    }

    return token;
  }

  @Override
  protected String getOBToken() {
    String token = null;
    token = this.getNodeValueFromBodyStr("messageID");

    Node tokenNode = null;

    if (token == null) {
      tokenNode = this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
    }

    if (tokenNode == null) {
      tokenNode = this.getSingeNodeFromHeader("//*[local-name()='reqId']");
    }

    if (tokenNode == null) {
      tokenNode = this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
    }

    if (token == null && tokenNode != null) {
      token = tokenNode.getText();
    }

    return token;
  }

  @Override
  protected String getReqFrom() {
    String reqFrom = null;
    //优先级0
    reqFrom = this.getNodeValueFromBodyStr("sender");

    Node reqFromNode = null;
    if (reqFrom == null) {
      //优先级1
      reqFromNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
    }
    if (reqFromNode == null) {
      reqFromNode = this.getSingeNodeFromHeader("//*[local-name()='reqFrom']");
    }
    if (reqFromNode == null) {
      //优先级2
      reqFromNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
    }
    if (reqFromNode != null) {
      reqFrom = reqFromNode.getText();
    }
    return reqFrom;
  }

  @Override
  protected String getOBReqFrom() {
    String reqFrom = null;
    //优先级0
    reqFrom = this.getNodeValueFromBodyStr("sender");

    Node reqFromNode = null;
    if (reqFrom == null) {
      //优先级1
      reqFromNode = this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
    }
    if (reqFromNode == null) {
      reqFromNode = this.getSingeNodeFromHeader("//*[local-name()='reqFrom']");
    }
    if (reqFromNode == null) {
      //优先级2
      reqFromNode = this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
    }
    if (reqFromNode != null) {
      reqFrom = reqFromNode.getText();
    }
    return reqFrom;
  }

  @Override
  protected long getReqMsgNum() {
    long count = 0;
    //优先级0
    String countNode = this.getNodeValueFromBodyStr("count");
    if (countNode != null) {
      try {
        count = Long.parseLong(countNode);
      } catch (Exception e) {
        //非数字时保持0
      }
    }
    return count;
  }

  @Override
  protected long getResMsgNum() {
    long count = 0;
    //优先级0
    String countNode = this.getNodeValueFromBodyStr("count");
    if (countNode != null) {
      try {
        count = Long.parseLong(countNode);
      } catch (Exception e) {
        //非数字时保持0
      }
    }
    return count;
  }

  @Override
  protected String getBizKey1() {
    String bizKey = null;
    //优先级0
    String bizKeyNode = this.getNodeValueFromBodyStr("transID");
    if (bizKeyNode != null) {
      bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
    }
    return bizKey;
  }

  @Override
  protected String getBizKey2() {
    String bizKey = null;
    //优先级0
    String bizKeyNode = this.getNodeValueFromBodyStr("transID");
    if (bizKeyNode != null) {
      bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
    }
    return bizKey;
  }

}
