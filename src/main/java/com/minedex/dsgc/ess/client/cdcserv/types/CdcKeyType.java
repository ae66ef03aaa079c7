package com.minedex.dsgc.ess.client.cdcserv.types;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>cdcKeyType complex type的 Java 类。
 * 
 * <p>以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="cdcKeyType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="puid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sd" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *         &lt;element name="ed" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *         &lt;element name="servNo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="uid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sk1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sk2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sk3" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sky4" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sk5" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="nk1" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="nk2" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="nk3" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="nk4" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="nk5" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cdcKeyType", propOrder = {
    "puid",
    "sd",
    "ed",
    "servNo",
    "uid",
    "sk1",
    "sk2",
    "sk3",
    "sky4",
    "sk5",
    "nk1",
    "nk2",
    "nk3",
    "nk4",
    "nk5"
})
public class CdcKeyType {

    // Every field is optional in the schema. A null field is left out of the XML, not written as
    // an empty element.
    protected String puid;
    // The dateTime mapping keeps any timezone offset the sender supplied. Compare sd and ed as
    // XMLGregorianCalendar values, not as strings.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar sd;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar ed;
    // With field access, JAXB binds each element to the field of the same name. Renaming a field
    // changes the XML element name unless an @XmlElement name is added.
    protected String servNo;
    protected String uid;
    protected String sk1;
    protected String sk2;
    protected String sk3;
    // sky4 breaks the sk1..sk5 pattern, but it matches the schema element name; renaming it here
    // would stop it matching incoming XML.
    protected String sky4;
    protected String sk5;
    // Decimal keys use BigDecimal so no precision is lost. equals on BigDecimal compares scale, so
    // 1.0 and 1.00 are not equal; use compareTo for value checks.
    protected BigDecimal nk1;
    protected BigDecimal nk2;
    protected BigDecimal nk3;
    protected BigDecimal nk4;
    protected BigDecimal nk5;

    /**
     * 获取puid属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPuid() {
        // Returns the field as is; null means the element was absent.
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
     * 获取sd属性的值。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getSd() {
        return sd;
    }

    /**
     * 设置sd属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setSd(XMLGregorianCalendar value) {
        // The calendar is stored by reference, so later changes made by the caller show up in this
        // object.
        this.sd = value;
    }

    /**
     * 获取ed属性的值。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEd() {
        return ed;
    }

    /**
     * 设置ed属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEd(XMLGregorianCalendar value) {
        this.ed = value;
    }

    /**
     * 获取servNo属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServNo() {
        return servNo;
    }

    /**
     * 设置servNo属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServNo(String value) {
        this.servNo = value;
    }

    /**
     * 获取uid属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUid() {
        return uid;
    }

    /**
     * 设置uid属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUid(String value) {
        this.uid = value;
    }

    /**
     * 获取sk1属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSk1() {
        return sk1;
    }

    /**
     * 设置sk1属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSk1(String value) {
        this.sk1 = value;
    }

    /**
     * 获取sk2属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSk2() {
        return sk2;
    }

    /**
     * 设置sk2属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSk2(String value) {
        this.sk2 = value;
    }

    /**
     * 获取sk3属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSk3() {
        return sk3;
    }

    /**
     * 设置sk3属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSk3(String value) {
        this.sk3 = value;
    }

    /**
     * 获取sky4属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSky4() {
        return sky4;
    }

    /**
     * 设置sky4属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSky4(String value) {
        this.sky4 = value;
    }

    /**
     * 获取sk5属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSk5() {
        return sk5;
    }

    /**
     * 设置sk5属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSk5(String value) {
        this.sk5 = value;
    }

    /**
     * 获取nk1属性的值。
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getNk1() {
        return nk1;
    }

    /**
     * 设置nk1属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setNk1(BigDecimal value) {
        this.nk1 = value;
    }

    /**
     * 获取nk2属性的值。
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getNk2() {
        return nk2;
    }

    /**
     * 设置nk2属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setNk2(BigDecimal value) {
        this.nk2 = value;
    }

    /**
     * 获取nk3属性的值。
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getNk3() {
        return nk3;
    }

    /**
     * 设置nk3属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setNk3(BigDecimal value) {
        this.nk3 = value;
    }

    /**
     * 获取nk4属性的值。
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getNk4() {
        return nk4;
    }

    /**
     * 设置nk4属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setNk4(BigDecimal value) {
        this.nk4 = value;
    }

    /**
     * 获取nk5属性的值。
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getNk5() {
        return nk5;
    }

    /**
     * 设置nk5属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setNk5(BigDecimal value) {
        this.nk5 = value;
    }

}
