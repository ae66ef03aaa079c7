package com.minedex.dsgc.ess.client.cdcserv.types;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.minedex.dsgc.ess.client.cdcserv.types package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These QNames must match the namespace in package-info and the WSDL, or unmarshalling will
     * not recognize the root elements.
     */
    private final static QName _SendCdcDataOutput_QNAME = new QName("http://www.minedex.com/ess/cdckeyinfo/types", "sendCdcDataOutput");
    private final static QName _CdcRaiseOutput_QNAME = new QName("http://www.minedex.com/ess/cdckeyinfo/types", "cdcRaiseOutput");
    private final static QName _CdcRaiseInput_QNAME = new QName("http://www.minedex.com/ess/cdckeyinfo/types", "cdcRaiseInput");
    private final static QName _CdcKey_QNAME = new QName("http://www.minedex.com/ess/cdckeyinfo/types", "cdcKey");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.minedex.dsgc.ess.client.cdcserv.types
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CdcOutputType }
     * 
     */
    public CdcOutputType createCdcOutputType() {
        return new CdcOutputType();
    }

    /**
     * Create an instance of {@link CdcRaiseInputType }
     * 
     */
    public CdcRaiseInputType createCdcRaiseInputType() {
        return new CdcRaiseInputType();
    }

    /**
     * Create an instance of {@link CdcKeyType }
     * 
     */
    public CdcKeyType createCdcKeyType() {
        return new CdcKeyType();
    }

    /**
     * Create an instance of {@link CdcKeyListType }
     * 
     */
    public CdcKeyListType createCdcKeyListType() {
        return new CdcKeyListType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CdcOutputType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.minedex.com/ess/cdckeyinfo/types", name = "sendCdcDataOutput")
    public JAXBElement<CdcOutputType> createSendCdcDataOutput(CdcOutputType value) {
        // sendCdcDataOutput and cdcRaiseOutput share CdcOutputType; only the QName tells them
        // apart when marshalled.
        return new JAXBElement<CdcOutputType>(_SendCdcDataOutput_QNAME, CdcOutputType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CdcOutputType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.minedex.com/ess/cdckeyinfo/types", name = "cdcRaiseOutput")
    public JAXBElement<CdcOutputType> createCdcRaiseOutput(CdcOutputType value) {
        // A null scope makes this a global element declaration.
        return new JAXBElement<CdcOutputType>(_CdcRaiseOutput_QNAME, CdcOutputType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CdcRaiseInputType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.minedex.com/ess/cdckeyinfo/types", name = "cdcRaiseInput")
    public JAXBElement<CdcRaiseInputType> createCdcRaiseInput(CdcRaiseInputType value) {
        return new JAXBElement<CdcRaiseInputType>(_CdcRaiseInput_QNAME, CdcRaiseInputType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CdcKeyType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.minedex.com/ess/cdckeyinfo/types", name = "cdcKey")
    public JAXBElement<CdcKeyType> createCdcKey(CdcKeyType value) {
        // Needed to marshal a lone CdcKeyType, because the class has no @XmlRootElement.
        return new JAXBElement<CdcKeyType>(_CdcKey_QNAME, CdcKeyType.class, null, value);
    }

}
