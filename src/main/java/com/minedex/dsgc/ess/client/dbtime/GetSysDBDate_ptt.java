/*
 * Declares the single remote operation of the date service as a document-style SOAP call with bare
 * parameters. A caller gets an implementation from the service class's port getter and passes one
 * input message. The input and output elements are mapped through the types package that the
 * object factory reference registers.
 */
package com.minedex.dsgc.ess.client.dbtime;

import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSInput;
import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSOutput;
import com.minedex.dsgc.ess.client.dbtime.types.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;

/**
 * The name and namespace must match the port type in the description, since the runtime maps this
 * interface to it by them.
 */
@WebService(wsdlLocation = "http://203.0.113.10:8011/CommonProj/GetSysDBDatePS/#%7Bhttp%3A%2F%2Fxmlns.oracle.com%2FHitachiOSBApp%2FCommonProj%2FGetSysDBDatePS%7DgetSysDBDate_bindQSService?wsdl", targetNamespace = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", name="getSysDBDate_ptt")
@XmlSeeAlso({
    // Registers the types package so the XML binding knows its input and output classes.
    ObjectFactory.class
})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE, style = SOAPBinding.Style.DOCUMENT)
public interface GetSysDBDate_ptt {


    /**
     * 
     * @param getSysDBDatePSInput
     * @return
     *     returns com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSOutput
     */
    @WebMethod(action = "getSysDBDate")
    @WebResult(name = "GetSysDBDatePSOutput", targetNamespace = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", partName = "part1")
    @Action(input = "getSysDBDate", output = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS/getSysDBDate_ptt/getSysDBDateResponse")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public GetSysDBDatePSOutput getSysDBDate(
        @WebParam(name = "GetSysDBDatePSInput", targetNamespace = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS", partName = "part1")
        GetSysDBDatePSInput getSysDBDatePSInput);

}
