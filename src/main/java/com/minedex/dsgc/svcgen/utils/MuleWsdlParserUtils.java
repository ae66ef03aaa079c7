/*
 * Reads a WSDL document from a URI with the javax.wsdl (WSDL4J) reader and flattens it into a
 * WsdlParseBean. For every service and each of its ports, it records the port name, the SOAP
 * address and, per binding operation, the operation name and SOAP action. When at least one port
 * was collected, the bean's return code is "S". It is "E" when none was collected or when the
 * reader raises WSDLException, in which case the message carries the exception detail. The casts
 * to ServiceImpl and PortImpl rely on the IBM WSDL4J implementation classes being returned.
 */
package com.minedex.dsgc.svcgen.utils;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.svcgen.bean.OperationBean;
import com.minedex.dsgc.svcgen.bean.PortBean;
import com.minedex.dsgc.svcgen.bean.WsdlParseBean;
import com.ibm.wsdl.PortImpl;
import com.ibm.wsdl.ServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class MuleWsdlParserUtils {

    public static WsdlParseBean parseWsdlByUri(String wsdlUri) {
        WsdlParseBean wpb = new WsdlParseBean();
        try {
            WSDLFactory factory = WSDLFactory.newInstance();
            WSDLReader reader = factory.newWSDLReader();
            // Loads and parses the whole document from the URI.
            Definition definition = reader.readWSDL(wsdlUri);
            ServiceImpl svc;
            BindingOperation bo;
            Map svcMap = definition.getServices();
            Set keySets = svcMap.keySet();
            Iterator keyIter = keySets.iterator();

            while (keyIter.hasNext()) {
                QName serviceKey = (QName) keyIter.next();
                svc = (ServiceImpl) svcMap.get(serviceKey);
                Map portMap = svc.getPorts();
                PortImpl port;
                Set portSet = portMap.keySet();
                Iterator portIter = portSet.iterator();

                while (portIter.hasNext()) {
                    PortBean p = new PortBean();
                    // The ports map is keyed by port name, so the key's string form is both the
                    // stored name and the lookup key on the next line.
                    String portName = portIter.next().toString();
                    p.setPortName(portName);

                    port = (PortImpl) portMap.get(portName);
                    List portExtensibility = port.getExtensibilityElements();
                    if (portExtensibility != null) {
                        // If a port carries several SOAP address elements, the last one wins.
                        for (int i = 0; i < portExtensibility.size(); i++) {
                            ExtensibilityElement extElement = (ExtensibilityElement) portExtensibility.get(i);
                            if (extElement instanceof SOAPAddress) {
                                SOAPAddress soapAddress = (SOAPAddress) extElement;
                                p.setPortAddress(soapAddress.getLocationURI());
                            }
                        }
                    }

                    // A port without a binding throws a NullPointerException here, which the
                    // WSDLException handler does not catch, so it reaches the caller.
                    List<BindingOperation> bindingOperations = port.getBinding().getBindingOperations();
                    if (bindingOperations != null) {
                        List<OperationBean> operationBeans = new ArrayList<>();
                        for (int i = 0; i < bindingOperations.size(); i++) {
                            OperationBean operationBean = new OperationBean();
                            bo = bindingOperations.get(i);
                            List extensions = bo.getExtensibilityElements();
                            if (extensions != null) {
                                for (int j = 0; j < extensions.size(); j++) {
                                    ExtensibilityElement extElement = (ExtensibilityElement) extensions.get(j);
                                    // Operations without a SOAPOperation element are still added,
                                    // but with name and action left unset.
                                    if (extElement instanceof SOAPOperation) {
                                        SOAPOperation soapOp = (SOAPOperation) extElement;
                                        operationBean.setOperationName(bo.getName());
                                        operationBean.setSoapAction(soapOp.getSoapActionURI());
                                    }
                                }
                                // An operation bean is added only when the operation has an
                                // extensibility list.
                                operationBeans.add(operationBean);
                            }
                        }
                        p.setOperations(operationBeans);
                        // Ports whose binding has no operations list are never added, and so count
                        // toward the "E" result.
                        wpb.getPorts().add(p);
                    }
                }
            }
            // For example, one service with two SOAP ports yields two PortBeans and code "S"; a
            // document whose ports were all skipped yields "E".
            if(wpb.getPorts().size() != 0){
                wpb.getRmb().setRtnCode("S");
                wpb.getRmb().setRtnMsg("parse wsdl success!");
            } else {
                wpb.getRmb().setRtnCode("E");
                wpb.getRmb().setRtnMsg("解析WSDL失败：目标wsdl找不到对应的port节点内容!");
            }

        } catch (WSDLException e) {
            e.printStackTrace();
            wpb.getRmb().setRtnCode("E");
            wpb.getRmb().setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return wpb;
    }

    public static void main(String[] args) {

    }

}
