/*
 * JAX-WS service class for the SendCdcDataService SOAP service. A static block resolves a default
 * WSDL URL once. That URL is used by the no-argument constructor, while the two-argument
 * constructor takes an explicit location and name, as ServiceCallClient does. Two methods return
 * the typed SendServiceCdcDataPortType proxy, with or without extra features.
 */
package com.minedex.dsgc.ess.client.cdcserv;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SendCdcDataService", targetNamespace = "http://www.vendor.example/ess/SendServiceCdcDataServ", wsdlLocation = "http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl")
public class SendCdcDataService
    extends Service
{

    private final static URL SENDCDCDATASERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger("com.minedex.ess.client.cdcserv.SendCdcDataService");

    static {
        URL url = null;
        try {
            URL baseUrl;
            // getResource(".") gives the URL of this class's package directory, or null when the
            // class loader cannot supply one.
            baseUrl = com.minedex.dsgc.ess.client.cdcserv.SendCdcDataService.class.getResource(".");
            if (baseUrl == null) {
                url = com.minedex.dsgc.ess.client.cdcserv.SendCdcDataService.class.getResource("http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl");
                if (url == null) {
                    // If resource lookup also fails, the location is resolved against the current
                    // working directory.
                    baseUrl = new File(".").toURL();
                    url = new URL(baseUrl, "http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl");
                }
            } else {
                if (!baseUrl.getPath().endsWith("/")) {
                    // Adding a trailing slash makes relative resolution treat the base as a
                    // directory rather than replacing its last segment.
                    baseUrl = new URL(baseUrl, (baseUrl.getPath()+"/"));
                }
                // The location has its own scheme, so new URL(base, spec) yields the spec itself;
                // the base matters only for relative locations.
                url = new URL(baseUrl, "http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl");
            }
        } catch (MalformedURLException e) {
            // On failure the error is logged and url stays null, so the no-argument constructor
            // then passes a null WSDL location to Service.
            logger.log(Level.ALL, "Failed to create wsdlLocationURL using http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl", e);
        }
        // Assigned exactly once, on every path, as a static final field requires.
        SENDCDCDATASERVICE_WSDL_LOCATION = url;
    }

    public SendCdcDataService() {
        super(SENDCDCDATASERVICE_WSDL_LOCATION, new QName("http://www.vendor.example/ess/SendServiceCdcDataServ", "SendCdcDataService"));
    }

    public SendCdcDataService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns SendServiceCdcDataPortType
     */
    @WebEndpoint(name = "SendCdcDataPort")
    public SendServiceCdcDataPortType getSendCdcDataPort() {
        // The port QName's namespace and local name must match the WSDL's port for getPort to bind
        // the proxy to SendServiceCdcDataPortType.
        return super.getPort(new QName("http://www.vendor.example/ess/SendServiceCdcDataServ", "SendCdcDataPort"), SendServiceCdcDataPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SendServiceCdcDataPortType
     */
    @WebEndpoint(name = "SendCdcDataPort")
    public SendServiceCdcDataPortType getSendCdcDataPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.vendor.example/ess/SendServiceCdcDataServ", "SendCdcDataPort"), SendServiceCdcDataPortType.class, features);
    }

}
