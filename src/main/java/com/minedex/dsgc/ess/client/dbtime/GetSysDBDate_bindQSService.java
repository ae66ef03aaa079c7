/*
 * Finds the service description once, in a static block, and then lets callers build a JAX-WS
 * service from it and ask for typed proxies of the date operation interface. The static block
 * first picks a base URL: the class's own package directory if the class loader gives one,
 * otherwise the working directory. It then resolves the description address against that base.
 * Because that address is absolute, the base only matters when the address is relative. The
 * no-argument constructor depends on the static URL. A malformed URL is logged and leaves the
 * field null.
 */
package com.minedex.dsgc.ess.client.dbtime;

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

@WebServiceClient(name = "getSysDBDate_bindQSService", targetNamespace = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", wsdlLocation = "http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl")
public class GetSysDBDate_bindQSService
    extends Service
{

    /**
     * Set once by the static block and used by every instance made with the no-argument
     * constructor.
     */
    private static URL wsdlLocationURL;
    private static Logger logger;

    static {
        try {
        	logger = Logger.getLogger("com.minedex.ess.client.dbtime.GetSysDBDate_bindQSService");
        	// Null when the class loader gives no URL for this class's package directory.
        	URL url =  GetSysDBDate_bindQSService.class.getResource(".");
        	if(url == null) {
        		wsdlLocationURL = GetSysDBDate_bindQSService.class.getResource("http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl");	
        		if(wsdlLocationURL == null) {
        			// Uses the current working directory as the base.
        			url = new File(".").toURL();
            		wsdlLocationURL = new URL(url,"http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl");
        		}
        	}else {
        		// Without a trailing slash, resolving would replace the base's last path segment,
        		// so the slash is added first.
        		if(!url.getPath().endsWith("/")) {
        			url = new URL(url,url.getPath()+"/");
        		}
        		wsdlLocationURL = new URL(url,"http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl");
        	}
        } catch (MalformedURLException ex) {
        	logger.log(Level.ALL, "Failed to create wsdlLocationURL using http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl", ex);
        }
    }

    /**
     * Uses the statically resolved description URL with a fixed service name.
     */
    public GetSysDBDate_bindQSService() {
        super(wsdlLocationURL, new QName("http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", "getSysDBDate_bindQSService"));
    }

    /**
     * Lets callers give another description location or service name instead of the static URL.
     */
    public GetSysDBDate_bindQSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns GetSysDBDate_ptt
     */
    @WebEndpoint(name = "getSysDBDate_bindQSPort")
    public GetSysDBDate_ptt getGetSysDBDate_bindQSPort() {
        // Looks up the port by its qualified name in the description and returns a proxy that
        // implements the operation interface.
        return super.getPort(new QName("http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", "getSysDBDate_bindQSPort"), GetSysDBDate_ptt.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>
     *     parameter will have their default values.
     * @return
     *     returns GetSysDBDate_ptt
     */
    @WebEndpoint(name = "getSysDBDate_bindQSPort")
    public GetSysDBDate_ptt getGetSysDBDate_bindQSPort(WebServiceFeature... features) {
        // Does the same lookup and applies the given features to the returned proxy.
        return super.getPort(new QName("http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", "getSysDBDate_bindQSPort"), GetSysDBDate_ptt.class, features);
    }

}
