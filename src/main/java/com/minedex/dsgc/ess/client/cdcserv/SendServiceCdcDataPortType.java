/*
 * Service endpoint interface for the one sendCdcDataOper operation. It uses document style with
 * bare parameters, so a CdcKeyType element is the whole request body and a CdcOutputType element
 * is the whole response.
 */
package com.minedex.dsgc.ess.client.cdcserv;

import com.minedex.dsgc.ess.client.cdcserv.types.CdcKeyType;
import com.minedex.dsgc.ess.client.cdcserv.types.CdcOutputType;
import com.minedex.dsgc.ess.client.cdcserv.types.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;

/**
 * The name and namespace must match the WSDL port type for the proxies built by SendCdcDataService
 * to bind.
 */
@WebService(name = "SendServiceCdcDataPortType", targetNamespace = "http://www.vendor.example/ess/SendServiceCdcDataServ", wsdlLocation = "http://10.98.199.148:8011/CommonProj/SendServiceCdcDataServ/#%7Bhttp%3A%2F%2Fwww.vendor.example%2Fess%2FSendServiceCdcDataServ%7DSendCdcDataService?wsdl")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Listing ObjectFactory puts the generated types package into the JAXB context used to marshal
    // the request and unmarshal the reply.
    ObjectFactory.class
})
public interface SendServiceCdcDataPortType {


    /**
     * 
     * @param cdcKey
     * @return
     *     returns com.minedex.dsgc.ess.client.cdcserv.types.CdcOutputType
     */
    @WebMethod(action = "http://www.vendor.example/ess/SendServiceCdcDataServ/sendCdcDataOper")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "sendCdcDataOutput", targetNamespace = "http://www.vendor.example/ess/cdckeyinfo/types", partName = "outputPart")
    @Action(input = "http://www.vendor.example/ess/SendServiceCdcDataServ/sendCdcDataOper", output = "http://www.vendor.example/ess/SendServiceCdcDataServ/SendServiceCdcDataPortType/sendCdcDataOperResponse")
    public CdcOutputType sendCdcDataOper(
        @WebParam(name = "cdcKey", targetNamespace = "http://www.vendor.example/ess/cdckeyinfo/types", partName = "inputPart")
        CdcKeyType cdcKey);

}
