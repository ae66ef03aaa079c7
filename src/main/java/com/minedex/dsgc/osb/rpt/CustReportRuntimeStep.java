/*
 * Is a pipeline step that builds a reporting MessageContextType from the live message and pipeline
 * state, then hands it with a payload to ReportingDataManager. The report holds content encoding,
 * key labels, inbound and outbound endpoints, fault, origin and timestamp. processMessage wraps
 * processMessage0 and logs the configured comment when evaluation fails. The payload comes from
 * the single executor and passes through CustomRptMsg.getCustomMsg before it is handed on. The
 * label keys and executors are parallel arrays evaluated under a runtime lock. When domain
 * reporting is disabled the step reports nothing and lets the pipeline continue.
 */
package com.minedex.dsgc.osb.rpt;

import com.bea.alsb.common.catalog.CatalogMessage;
import com.bea.wli.config.Ref;
import com.bea.wli.reporting.EndpointType;
import com.bea.wli.reporting.MessageContextType;
import com.bea.wli.reporting.MessagecontextDocument;
import com.bea.wli.reporting.ModeType;
import com.bea.wli.reporting.OriginType;
import com.bea.wli.reporting.QoSType;
import com.bea.wli.reporting.ReportingDataManager;
import com.bea.wli.reporting.ServiceType;
import com.bea.wli.reporting.StateType;
import com.bea.wli.reporting.TransportType;
import com.bea.wli.sb.context.Endpoint;
import com.bea.wli.sb.context.FaultType;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.context.ServiceInfo;
import com.bea.wli.sb.context.TransportInfo;
import com.bea.wli.sb.pipeline.ExpressionUtils;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.RuntimeStep;
import com.bea.wli.sb.resources.globaloperations.GlobalOperationsRepository;
import com.bea.wli.sb.services.dispatcher.QualityOfService;
import com.bea.wli.sb.stages.expressions.ExpressionException;
import com.bea.wli.sb.stages.expressions.ExpressionExecutor;
import com.bea.wli.sb.stages.impl.ExecutionContextImpl;
import com.bea.wli.sb.stages.impl.RuntimeLockManager;
import com.bea.wli.sb.stages.impl.RuntimeStepLockSet;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.minedex.dsgc.osb.rpt.builder.CustomRptMsg;

import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

import stages.logging.LoggingText;
import stages.reporting.messages.ReportLoggablesCatalog;

public class CustReportRuntimeStep implements RuntimeStep
{
  /**
   * Parallel to _executors: executor i yields the value for label key i, so _executors needs at
   * least as many entries as _keys.
   */
  private String[] _keys;
  private ExpressionExecutor[] _executors;
  /**
   * Evaluates the report payload; only the first value it returns is used.
   */
  private ExpressionExecutor _executor;
  private String _comment;
  /**
   * The comment is logged at SEVERE on failure only when it is non-null and this flag is set.
   */
  private boolean _commentLoggingEnabled;

  /**
   * One manager is obtained at class load and shared by all step instances.
   */
  private static ReportingDataManager rdm = ReportingDataManager.getManager();

  private static final Logger _logger = Logger.getLogger("oracle.osb.logging.pipeline");

  /**
   * Without a comment argument, failures are rethrown without any SEVERE logging.
   */
  public CustReportRuntimeStep(String[] keys, ExpressionExecutor[] executors, ExpressionExecutor executor)
  {
    this._keys = keys;
    this._executors = executors;
    this._executor = executor;
  }

  public CustReportRuntimeStep(String[] keys, ExpressionExecutor[] executors, ExpressionExecutor executor, String comment, boolean commentLoggingEnabled)
  {
    this._keys = keys;
    this._executors = executors;
    this._executor = executor;
    this._comment = comment;
    this._commentLoggingEnabled = commentLoggingEnabled;
  }

  /**
   * ExpressionException is converted to PipelineException and PipelineException is rethrown; both
   * log the comment first. A normal return is always true.
   */
  public boolean processMessage(MessageContext context, PipelineContext pipelineContext) throws PipelineException
  {
    try
    {
      return processMessage0(context, pipelineContext);
    }
    catch (ExpressionException e)
    {
      if ((this._comment != null) && (this._commentLoggingEnabled)) {
        _logger.severe(this._comment);
      }
      throw ExpressionUtils.toPipelineException(e);
    }
    catch (PipelineException e)
    {
      if ((this._comment != null) && (this._commentLoggingEnabled)) {
        _logger.severe(this._comment);
      }
      throw e;
    }
  }

  private boolean processMessage0(MessageContext context, PipelineContext pipelineContext)
    throws PipelineException, ExpressionException
  {
    // Returning true lets the pipeline continue without producing a report.
    if (!GlobalOperationsRepository.get().isDomainReportingEnabled()) {
      return true;
    }
    MessageContextType msgRptContext = MessageContextType.Factory.newInstance();

    String encoding = null;
    PipelineContext.PipelineState pipelineState = pipelineContext.getPipelineState();
    // REQUEST and ERROR read the request metadata and RESPONSE reads the response metadata. Any
    // other state leaves encoding null, so no content encoding is set and CustReportHandler
    // decodes binary payloads as UTF-8.
    switch (pipelineState)
    {
    case REQUEST:
      RequestMetaData requestMetaData = context.getInbound().getTransportInfo().getRequestMetaData();
      if (requestMetaData != null) {
        encoding = requestMetaData.getCharacterEncoding();
      }
      break;
    case RESPONSE:
      ResponseMetaData responseMetaData = context.getInbound().getTransportInfo().getResponseMetaData();
      if (responseMetaData != null) {
        encoding = responseMetaData.getCharacterEncoding();
      }
      break;
    case ERROR:
      requestMetaData = context.getInbound().getTransportInfo().getRequestMetaData();
      if (requestMetaData != null) {
        encoding = requestMetaData.getCharacterEncoding();
      }
      break;
    }
    if (encoding != null) {
      msgRptContext.setContentEncoding(encoding);
    }
    // The lock covers expression evaluation only and is released in the finally block even when an
    // expression throws.
    RuntimeStepLockSet lockSet = RuntimeLockManager.lockFor(context, this._executor, this._executors);

    Object data = null;
    try
    {
      // Asks the executors not to copy XML results, since the nodes are only read here.
      ExpressionExecutor.ExecutionOptions options = new ExpressionExecutor.ExecutionOptions().setCopyXml(false);
      if (this._executor != null) {
        Object[] values = this._executor.executeJavaObject(new ExecutionContextImpl(context), options);
        data = values.length == 0 ? null : values[0];
      }
      // Labels read "key=value", joined by ";", using the text of the first node only. Keys
      // {"id","type"} with results "42" and no nodes give "id=42;type=". A node without a text
      // value throws a PipelineException.
      if ((this._keys != null) && (this._keys.length > 0))
      {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < this._keys.length; i++)
        {
          XmlObject[] nodes = this._executors[i].executeXmlObject(new ExecutionContextImpl(context), options);
          if ((nodes != null) && (nodes.length > 0))
          {
            XmlCursor cursor = nodes[0].newCursor();
            try
            {
              String textValue = cursor.getTextValue();
              if (textValue == null)
              {
                CatalogMessage m = ReportLoggablesCatalog.xPathResultNotText();
                throw new PipelineException(m);
              }

              if (labels.length() > 0) {
                labels.append(";");
              }
              labels.append(this._keys[i]);
              labels.append("=");
              labels.append(textValue);
            }
            finally
            {
              cursor.dispose();
            }
          }
          else
          {
            if (labels.length() > 0) {
              labels.append(";");
            }
            labels.append(this._keys[i]);
            labels.append("=");
          }

        }

        msgRptContext.setLabels(labels.toString());
      }
    }
    finally
    {
      if (lockSet != null)
        lockSet.unlock();
    }

    Endpoint endpoint = context.getInbound();
    if (endpoint != null) {
      msgRptContext.setInboundEndpoint(getEndpoint(endpoint, pipelineContext));
    }
    endpoint = context.getOutbound();
    if (endpoint != null) {
      msgRptContext.setOutboundEndpoint(getEndpoint(endpoint, pipelineContext));
    }

    // The error code is always copied; reason and details only when present.
    FaultType fault = context.getFault();
    if (fault != null) {
      com.bea.wli.reporting.FaultType faultRpt = com.bea.wli.reporting.FaultType.Factory.newInstance();
      faultRpt.setErrorCode(fault.getErrorCode());
      String reason = fault.getReason();
      if (reason != null) {
        faultRpt.setReason(reason);
      }
      XmlObject details = fault.getDetails();
      if (details != null) {
        faultRpt.setDetails(details);
      }
      msgRptContext.setFault(faultRpt);
    }

    OriginType originRpt = OriginType.Factory.newInstance();
    // The report state is looked up by the pipeline state's name, so REQUEST maps to the StateType
    // whose string is "REQUEST".
    String state = pipelineContext.getPipelineState().toString();
    StateType.Enum stateRpt = StateType.Enum.forString(state);
    originRpt.setState(stateRpt);
    String nodeName = pipelineContext.getNodeName();
    if (nodeName != null) {
      originRpt.setNode(nodeName);
    }
    String pipelineName = pipelineContext.getPipelineName();
    if (pipelineName != null) {
      originRpt.setPipeline(pipelineName);
    }
    String stageName = pipelineContext.getStageName();
    if (stageName != null) {
      originRpt.setStage(stageName);
    }
    msgRptContext.setOrigin(originRpt);
    // The creation time stamped here is what CustReportHandler later copies into both of its
    // timestamps.
    msgRptContext.setTimestamp(Calendar.getInstance());

    MessagecontextDocument report = MessagecontextDocument.Factory.newInstance();
    report.setMessagecontext(msgRptContext);

    try{
    	// The payload returned by CustomRptMsg replaces the evaluated one. Null is reported with
    	// no payload, and XmlObject and String go to their matching handle overload. A payload of
    	// any other type reaches no handle call, so no report is issued.
    	data = CustomRptMsg.getCustomMsg(context, pipelineContext, data);

	    if (data == null)
	    {
	      rdm.handle(report, (String)null, context); 
	    }
	    else
	    {
	      if ((data instanceof XmlObject)){
	    	  rdm.handle(report, (XmlObject)data, context);
	      }
	      else if ((data instanceof String)){
	    	  rdm.handle(report, (String)data, context);
	      }	
	    }
    }
    catch (Exception e)
    {
      // Any failure while building the custom payload or handing the report over becomes a
      // PipelineException that carries only the exception's localized message.
      CatalogMessage m = ReportLoggablesCatalog.failedToIssueReport(e.getLocalizedMessage());
      throw new PipelineException(m);
    }
    return true;
  }

  /**
   * Copies the provider name and operation, the transport URI (the localized local-proxy text when
   * absent), mode and QoS into a report endpoint. Modes other than the two shown, and QoS values
   * other than the two shown, are left unset. The name comes from the pipeline ref, so the inbound
   * and outbound endpoints get the same name.
   */
  private EndpointType getEndpoint(Endpoint endpoint, PipelineContext pipelineContext) {
    EndpointType endpointRpt = EndpointType.Factory.newInstance();
    ServiceInfo service = endpoint.getServiceInfo();
    if (service != null) {
      ServiceType serviceRpt = endpointRpt.addNewService();
      Ref provider = service.getServiceProvider();
      if (provider != null) {
        serviceRpt.setProviderName(provider.getFullName());
      }
      String operation = service.getOperation();
      if (operation != null) {
        serviceRpt.setOperation(operation);
      }
    }
    TransportInfo transport = endpoint.getTransportInfo();
    if (transport != null) {
      TransportType transportRpt = endpointRpt.addNewTransport();
      String uri = transport.getURI();
      if (uri != null) {
        transportRpt.setUri(uri);
      } else {
        transportRpt.setUri(LoggingText.REPORT_LOCAL_PROXY.get(Locale.getDefault()));
      }
      TransportInfo.Mode mode = transport.getMode();
      if (mode != null) {
        switch (mode)
        {
        case REQUEST_ONLY:
          transportRpt.setMode(ModeType.REQUEST);
          break;
        case REQUEST_RESPONSE:
          transportRpt.setMode(ModeType.REQUEST_RESPONSE);
        }

      }

      QualityOfService qoS = transport.getQualityOfService();
      if (qoS != null) {
        switch (qoS)
        {
        case BEST_EFFORT:
          transportRpt.setQualityOfService(QoSType.BEST_EFFORT);
          break;
        case EXACTLY_ONCE:
          transportRpt.setQualityOfService(QoSType.EXACTLY_ONCE);
        }

      }

    }

    Ref serviceRef = pipelineContext.getPipelineRef();
    if (serviceRef != null) {
      endpointRpt.setName(serviceRef.getGlobalName());
    }
    return endpointRpt;
  }

  /**
   * Releases the payload executor and every label executor.
   */
  public void dispose() {
    if (this._executor != null) {
      this._executor.dispose();
    }
    if (this._executors != null)
      for (ExpressionExecutor e : this._executors)
        e.dispose();
  }
}
