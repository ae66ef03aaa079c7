// Stand-in for Oracle Service Bus' com.bea.wli.sb.context.TransportInfo: an endpoint's transport
// (URI, mode, quality of service, request and response metadata), and its XML as OSB writes it.
package com.bea.wli.sb.context;

import com.bea.wli.sb.services.dispatcher.QualityOfService;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;

public class TransportInfo {

    public enum Mode {
        REQUEST_ONLY, REQUEST_RESPONSE
    }

    private final String uri;
    private final Mode mode;
    private final QualityOfService qualityOfService;
    private final RequestMetaData requestMetaData;
    private final ResponseMetaData responseMetaData;

    public TransportInfo(String uri, Mode mode, QualityOfService qualityOfService, RequestMetaData requestMetaData,
            ResponseMetaData responseMetaData) {
        this.uri = uri;
        this.mode = mode;
        this.qualityOfService = qualityOfService;
        this.requestMetaData = requestMetaData;
        this.responseMetaData = responseMetaData;
    }

    public String getURI() {
        return uri;
    }

    public Mode getMode() {
        return mode;
    }

    public QualityOfService getQualityOfService() {
        return qualityOfService;
    }

    public RequestMetaData getRequestMetaData() {
        return requestMetaData;
    }

    public ResponseMetaData getResponseMetaData() {
        return responseMetaData;
    }

    String toXML() {
        // The URI goes in unescaped, unlike XMLBeans, which escapes & and < in element text.
        return "<con:transport><con:uri>" + uri + "</con:uri>"
                + (mode == null ? "" : "<con:mode>" + mode.name().toLowerCase().replace('_', '-') + "</con:mode>")
                + (qualityOfService == null ? "" : "<con:qualityOfService>" + qualityOfService.name().toLowerCase().replace('_', '-') + "</con:qualityOfService>")
                + (requestMetaData == null ? "" : requestMetaData.toXML()) + "</con:transport>";
    }
}
