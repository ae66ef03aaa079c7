package com.minedex.dsgc.ess.client.cdcserv.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>cdcOutputType complex type的 Java 类。
 * 
 * <p>以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="cdcOutputType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="rtnCode" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="rtnMsg" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cdcOutputType", propOrder = {
    "rtnCode",
    "rtnMsg"
})
public class CdcOutputType {

    // Both elements are required in the schema, but JAXB does not check this on marshal by
    // default, so a null value is simply left out.
    @XmlElement(required = true)
    protected String rtnCode;
    @XmlElement(required = true)
    protected String rtnMsg;

    /**
     * 获取rtnCode属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtnCode() {
        // Null if the reply had no rtnCode element.
        return rtnCode;
    }

    /**
     * 设置rtnCode属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtnCode(String value) {
        this.rtnCode = value;
    }

    /**
     * 获取rtnMsg属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtnMsg() {
        return rtnMsg;
    }

    /**
     * 设置rtnMsg属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtnMsg(String value) {
        this.rtnMsg = value;
    }

}
