/*
 * Turns a reporting JMS message into a ReportMsgEntity, then either stores it through the logging
 * resolver or sends it as a "&key=value" string through an MQ sender.
 * SystemEnvConstants.RPTMSG_HANDLE_WAY_ASYN chooses between the two paths. handleRptMsg returns
 * RES_HANDLED or RES_NO_HANDLED. CustReportingMDB runs its inherited reporting logic only when it
 * gets RES_NO_HANDLED. The static mqSender is shared by all calls and is created on the first
 * asynchronous send.
 */
package com.minedex.dsgc.osb.rpt;

import com.bea.wli.reporting.EndpointType;
import com.bea.wli.reporting.MessageContextType;
import com.bea.wli.reporting.MessagecontextDocument;
import com.bea.wli.reporting.OriginType;
import com.bea.wli.reporting.ServiceType;
import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQSender;
import com.minedex.dsgc.mq.MQSenderFactory;
import com.minedex.dsgc.mq.impl.KafkaMQSender;

import java.nio.charset.Charset;
import java.sql.Date;
import java.util.Calendar;
import java.util.UUID;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class CustReportHandler {

	/**
	 * Result codes for handleRptMsg; the caller compares against RES_NO_HANDLED to decide whether
	 * the default reporting handler still has to run.
	 */
	public static final int  RES_HANDLED = 1;
	public static final int  RES_NO_HANDLED = 0;

	/**
	 * Created by MQSenderFactory the first time doAsyncHandleRptMsg needs it, then reused for
	 * every later send.
	 */
	public static MQSender mqSender  = null;

	public static int handleRptMsg(Message msg) throws Exception{

		int res = RES_NO_HANDLED;
		// Conversion runs before the mode check, so a malformed message throws out of this method
		// in both modes.
		ReportMsgEntity rpt = covertJMSMessageToRpt(msg);

		if(SystemEnvConstants.RPTMSG_HANDLE_WAY_ASYN){
			res = doAsyncHandleRptMsg(rpt);
		}else{
			res = doSyncHandleRptMsg(rpt);
		}

		return res;
	}

	/**
	 * The message must be an ObjectMessage holding a ReportMessage whose metadata is a
	 * MessagecontextDocument, or the casts throw ClassCastException. The int property
	 * REPORTINGDATATYPE picks the payload: 1 takes the string payload, 2 the XML text and 3 the
	 * decoded binary. Any other value, or a null XML or binary payload, leaves dataValue unset.
	 */
	public static ReportMsgEntity covertJMSMessageToRpt(Message msg) throws Exception{
		ReportMsgEntity rpt = new ReportMsgEntity(UUID.randomUUID().toString());

		ObjectMessage objMsg = (ObjectMessage) msg;
		ReportMessage repMessage = (ReportMessage) objMsg.getObject();
		MessagecontextDocument reportDoc = (MessagecontextDocument) repMessage.getMetadata();
		int dataType = msg.getIntProperty("REPORTINGDATATYPE");

		if(dataType == 1) {
			rpt.setDataValue(repMessage.getStrPayload());
		} else if(dataType == 2) {
			if(repMessage.getXmlPayload() != null) {
				rpt.setDataValue(repMessage.getXmlPayload().xmlText());
			}
		} else if(dataType == 3) {
			if(repMessage.getBinPayload() != null) {
				// The content encoding comes from the report context that CustReportRuntimeStep
				// fills from transport metadata. An empty or absent encoding falls back to UTF-8.
				// An unknown charset name makes Charset.forName throw.
				String contentencoding = reportDoc.getMessagecontext().getContentEncoding();
				if(contentencoding != null && contentencoding.length() > 0) {
					rpt.setDataValue(new String(repMessage.getBinPayload(), Charset.forName(contentencoding)));
				} else {
					rpt.setDataValue(new String(repMessage.getBinPayload(), Charset.forName("utf-8")));
				}
			}
		}
		rpt.setDataType(dataType);
		rpt.setHostName(getHostName());
		MessageContextType msgContextType = reportDoc.getMessagecontext();
		// The inbound endpoint and its transport are dereferenced unchecked, so both must be
		// present; only the service part is optional.
		ServiceType svctype = msgContextType.getInboundEndpoint().getService();
		if(svctype != null) {
			rpt.setInboundOperation(svctype.getOperation());
		}
		rpt.setInboundServiceUri(msgContextType.getInboundEndpoint().getTransport().getUri());

		// One java.sql.Date feeds both the DB and the local timestamp. The current time is used
		// when the report carries no timestamp.
		Calendar localTs = msgContextType.getTimestamp();
		Date ts = null;
		if(localTs != null){
			ts = new Date(localTs.getTimeInMillis());
		}else{
			ts = new Date(System.currentTimeMillis());
		}
		rpt.setDbTimeStamp(ts);
		rpt.setLocalHostTimeStamp(ts);



		// Outbound details are copied only when the report has an outbound endpoint, and each part
		// is checked separately.
		EndpointType outboundEndpoint = msgContextType.getOutboundEndpoint();
		if(outboundEndpoint != null) {
			rpt.setOutboundServiceName(outboundEndpoint.getName());
			if(outboundEndpoint.getService() != null) {
				rpt.setOutboundOperation(outboundEndpoint.getService().getOperation());
			}
			if(outboundEndpoint.getTransport() != null) {
				rpt.setOutboundServiceUri(outboundEndpoint.getTransport().getUri());
			}
		}

		OriginType originType = msgContextType.getOrigin();
		if(originType != null) {
			if(originType.getState() != null) {
				rpt.setSate(originType.getState().toString());
			}

			rpt.setNode(originType.getNode());
			rpt.setPiplineName(originType.getPipeline());
			rpt.setStageName(originType.getStage());

		}

		return rpt;

	}

	/**
	 * A null entity or a null data value is reported as handled, so such a message is neither
	 * stored nor passed to the default handler.
	 */
	private static int doSyncHandleRptMsg(ReportMsgEntity rpt) throws Exception {
		int res = RES_NO_HANDLED;
		if(rpt == null || rpt.getDataValue() == null) {
			return RES_HANDLED;
		}
		boolean handRes = storeToDB(rpt);
		if(handRes) {
			res = RES_HANDLED;
		}
		return res;
	}



	/**
	 * Replaces the entity's data value with its decompressed form before handing it to
	 * resolverReportMsgInXA, whose boolean becomes the result.
	 */
	public static boolean storeToDB(ReportMsgEntity rpt) throws Exception{
		rpt.setDataValue(MsgCompressUtil.deCompress(rpt.getDataValue()));
		return LoggingResolverUtils.resolverReportMsgInXA(rpt);
	}

	// 监控数据异步化处理
	private static int doAsyncHandleRptMsg(ReportMsgEntity rpt) throws Exception {
		// A stopped sender or an uninitialised Kafka sender returns RES_NO_HANDLED, so the MDB
		// falls back to default processing.
		int res = RES_NO_HANDLED;
		if(ConfigCacheStore.MQ_SENDER_STOP)
			return RES_NO_HANDLED;
		if(!KafkaMQSender.SENDER_INIT_SUCCESS)
			return RES_NO_HANDLED;

		//1.报文
		StringBuilder sbr = new StringBuilder();

		// Inbound URI and host name are appended unconditionally; a null value appears as the text
		// "null". The remaining fields are added only when non-null.
		sbr.append("&inbound_SvcURI=");
		sbr.append(rpt.getInboundServiceUri());

		if(rpt.getInboundOperation() != null){
			sbr.append("&inbound_SvcOperation=");
			sbr.append(rpt.getInboundOperation());
		}

		sbr.append("&hostName=");
		sbr.append(rpt.getHostName());

		if(rpt.getLocalHostTimeStamp() != null){
			sbr.append("&localhost_TS=");
			// The timestamp is written as epoch milliseconds.
			sbr.append(rpt.getLocalHostTimeStamp().getTime());
		}

		if(rpt.getOutboundServiceName() != null){
			sbr.append("&outbound_SvcName=");
			sbr.append(rpt.getOutboundServiceName());
		}


		if(rpt.getOutboundOperation() != null){
			sbr.append("&outbound_SvcOperation=");
			sbr.append(rpt.getOutboundOperation());
		}

		if(rpt.getOutboundServiceUri() != null){
			sbr.append("&outbound_SvcURI=");
			sbr.append(rpt.getOutboundServiceUri());
		}

		if(rpt.getSate()!= null){
			sbr.append("&state=");
			sbr.append(rpt.getSate());
		}
		
		if(rpt.getNode() != null){
			sbr.append("&node=");
			sbr.append(rpt.getNode());
		}

		if(rpt.getPiplineName() != null){
			sbr.append("&pipeline_Name=");
			sbr.append(rpt.getPiplineName());
		}

		if(rpt.getStageName() != null){
			sbr.append("&stage_Name=");
			sbr.append(rpt.getStageName());
		}

		if(rpt.getDataValue() != null){
			sbr.append("&msgData=");
			sbr.append(rpt.getDataValue());			
		}

		if(mqSender == null) {
		 mqSender = MQSenderFactory.createMQSender();
		}

		// Only a doSend result of 1 counts as handled; any other value leaves RES_NO_HANDLED.
		int sendRes = mqSender.doSend(sbr.toString());
		if(sendRes == 1)
			res = RES_HANDLED;
		return res;
	}


	/**
	 * Returns null, so the entity's host name stays null and the async string contains
	 * "&hostName=null".
	 */
	private static String getHostName() throws Exception  {
		return null;
	}




}
