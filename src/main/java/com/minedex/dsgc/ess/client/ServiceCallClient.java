/*
 * Calls two SOAP services through JAX-WS proxies. One returns the current time of a source
 * database as epoch milliseconds. The other sends a key with a start and end time and reduces the
 * reply to a status string. Both service objects are built once when the class loads. Their WSDL
 * address comes from a FND_PROPERTIES key, or from the generated class's annotation if that key is
 * unset. Each call then gets a port and sets its endpoint address from properties, so the request
 * goes to the configured URL and not to the one in the WSDL.
 */
package com.minedex.dsgc.ess.client;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.ess.client.cdcserv.SendCdcDataService;
import com.minedex.dsgc.ess.client.cdcserv.SendServiceCdcDataPortType;
import com.minedex.dsgc.ess.client.cdcserv.types.CdcKeyType;
import com.minedex.dsgc.ess.client.cdcserv.types.CdcOutputType;
import com.minedex.dsgc.ess.client.dbtime.GetSysDBDate_bindQSService;
import com.minedex.dsgc.ess.client.dbtime.GetSysDBDate_ptt;
import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSInput;
import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSOutput;
import com.minedex.dsgc.ess.client.dbtime.types.ObjectFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

public class ServiceCallClient {
	/**
	 * Built during class initialization, so FndPropertiesHelper must already be usable then; an
	 * IllegalArgumentException from wsdlLocation makes the class fail to initialize.
	 */
	private static GetSysDBDate_bindQSService getSysDBDate_bindQSService = 
			new GetSysDBDate_bindQSService(wsdlLocation(GetSysDBDate_bindQSService.class, "ESB_GET_DB_TIME_WSDL_URL"),
					serviceName(GetSysDBDate_bindQSService.class));
	private static SendCdcDataService sendCdcDataService = 
			new SendCdcDataService(wsdlLocation(SendCdcDataService.class, "ESB_CDC_DATA_WSDL_URL"),
					serviceName(SendCdcDataService.class));
	public ServiceCallClient() {
	}

	/**
	 * WSDL地址：FND_PROPERTIES中wsdlKey的值，未配置时为生成类@WebServiceClient中的地址。
	 */
	private static URL wsdlLocation(Class<? extends Service> serviceClass, String wsdlKey) {
		String wsdl = FndPropertiesHelper.getPropertyValue(wsdlKey);
		if (wsdl == null || wsdl.trim().length() == 0) {
			wsdl = serviceClass.getAnnotation(WebServiceClient.class).wsdlLocation();
		}
		try {
			// The value is trimmed here as well, since only the blank check above trims it.
			return new URL(wsdl.trim());
		} catch (MalformedURLException e) {
			// A malformed address is rethrown unchecked, with the property key and its value in
			// the message.
			throw new IllegalArgumentException(wsdlKey + ": " + wsdl, e);
		}
	}

	private static QName serviceName(Class<? extends Service> serviceClass) {
		WebServiceClient wsc = serviceClass.getAnnotation(WebServiceClient.class);
		// The QName is taken from the generated class's @WebServiceClient, so it always matches
		// the service that class declares.
		return new QName(wsc.targetNamespace(), wsc.name());
	}

	/**
	 * Returns 0 when the reply or its date is null, so callers cannot tell that case apart from
	 * the epoch itself.
	 */
	public static long getSourDBTime(String sourDBCode) throws Exception {
		long res = 0;
		GetSysDBDate_ptt getSysDBDate_ptt = 
				getSysDBDate_bindQSService.getGetSysDBDate_bindQSPort();
        BindingProvider bp = (BindingProvider) getSysDBDate_ptt;
        String uri = FndPropertiesHelper.getPropertyValue("ESB_GET_DB_TIME_URL");
        // The endpoint is set on every call from ESB_GET_DB_TIME_URL, so a changed property value
        // takes effect on the next call.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, uri);

        ObjectFactory fc = new ObjectFactory();
        GetSysDBDatePSInput input = fc.createGetSysDBDatePSInput();
        input.setSysDBCode(sourDBCode);

        GetSysDBDatePSOutput opt = getSysDBDate_ptt.getSysDBDate(input);
        if(opt != null){
        	XMLGregorianCalendar xgc = opt.getCurDate();
        	if(xgc != null){
        		// Converting through GregorianCalendar keeps the zone carried in the XML value, so
        		// the result is an absolute instant.
        		res = xgc.toGregorianCalendar().getTimeInMillis();
        	}
        }
		return res;
	}

	/**
	 * Returns "S" on success, "E:" plus the reply message for any other return code, and plain "E"
	 * when there is no reply.
	 */
	public static String callCdcService(String puid, long sd, long ed, String servNo)
				throws Exception {
		String res = "E";
        SendServiceCdcDataPortType sendServiceCdcDataPortType = 
        		sendCdcDataService.getSendCdcDataPort();
        BindingProvider bp = (BindingProvider) sendServiceCdcDataPortType;
        // The endpoint is the ESB_HTTP_BASIC_URL value with the service's cached URI for servNo
        // appended directly, with no separator added.
        String uri = FndPropertiesHelper.getPropertyValue("ESB_HTTP_BASIC_URL") +
        		SvcInfoCacheHelper.getServUri(servNo);
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, uri);

        com.minedex.dsgc.ess.client.cdcserv.types.ObjectFactory fc = 
        		new com.minedex.dsgc.ess.client.cdcserv.types.ObjectFactory();
        CdcKeyType input = fc.createCdcKeyType();
        input.setPuid(puid);
        DatatypeFactory df = DatatypeFactory.newInstance();
        // sd and ed are epoch milliseconds; a default GregorianCalendar uses the JVM's default
        // time zone, so the XML values carry that zone's offset.
        GregorianCalendar sdgc = new GregorianCalendar();
        sdgc.setTimeInMillis(sd);
        XMLGregorianCalendar sdxgc = df.newXMLGregorianCalendar(sdgc);
        input.setSd(sdxgc);
        GregorianCalendar edgc = new GregorianCalendar();
        edgc.setTimeInMillis(ed);
        XMLGregorianCalendar edxgc = df.newXMLGregorianCalendar(edgc);
        input.setEd(edxgc);
        input.setServNo(servNo);

        CdcOutputType output = sendServiceCdcDataPortType.sendCdcDataOper(input);
        if(output != null){
        	// Only an exact "S" counts as success; a null return code is treated as an error.
        	if(!"S".equals(output.getRtnCode())){
        		res = "E:" + output.getRtnMsg();
        	}else{
        		res = "S";
        	}
        }
        
		return res;
	}

	public static void main(String[] args) {

	}
}
