package com.minedex.dsgc.ess.client.cdcserv.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>cdcKeyListType complex type的 Java 类。
 * 
 * <p>以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="cdcKeyListType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="cdcKey" type="{http://www.minedex.com/ess/cdckeyinfo/types}cdcKeyType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cdcKeyListType", propOrder = {
    "cdcKey"
})
public class CdcKeyListType {

    // The schema requires at least one cdcKey element, but nothing here enforces it. An empty or
    // null list marshals with no cdcKey element at all.
    @XmlElement(required = true)
    protected List<CdcKeyType> cdcKey;

    /**
     * Gets the value of the cdcKey property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the cdcKey property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCdcKey().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CdcKeyType }
     * 
     * 
     */
    public List<CdcKeyType> getCdcKey() {
        // The list is created lazily, so callers never get null. This check is not synchronized,
        // so concurrent first calls may each create a list and one may be lost.
        if (cdcKey == null) {
            cdcKey = new ArrayList<CdcKeyType>();
        }
        // The live list is returned rather than a copy, so callers add items through it; there is
        // no setter.
        return this.cdcKey;
    }

}
