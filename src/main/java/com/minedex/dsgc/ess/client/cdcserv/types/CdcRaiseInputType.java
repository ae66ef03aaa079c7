package com.minedex.dsgc.ess.client.cdcserv.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>cdcRaiseInputType complex type的 Java 类。
 * 
 * <p>以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="cdcRaiseInputType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="puid" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="cdcKeyList" type="{http://www.minedex.com/ess/cdckeyinfo/types}cdcKeyListType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cdcRaiseInputType", propOrder = {
    "puid",
    "cdcKeyList"
})
public class CdcRaiseInputType {

    // puid and cdcKeyList are required, but this is only declared, not enforced here.
    @XmlElement(required = true)
    protected String puid;
    @XmlElement(required = true)
    protected CdcKeyListType cdcKeyList;

    /**
     * 获取puid属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPuid() {
        return puid;
    }

    /**
     * 设置puid属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPuid(String value) {
        this.puid = value;
    }

    /**
     * 获取cdcKeyList属性的值。
     * 
     * @return
     *     possible object is
     *     {@link CdcKeyListType }
     *     
     */
    public CdcKeyListType getCdcKeyList() {
        // May be null until it is set or unmarshalled; check before calling getCdcKey on the
        // result.
        return cdcKeyList;
    }

    /**
     * 设置cdcKeyList属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link CdcKeyListType }
     *     
     */
    public void setCdcKeyList(CdcKeyListType value) {
        this.cdcKeyList = value;
    }

}
