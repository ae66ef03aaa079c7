package com.minedex.dsgc.common.cache.bean;

import com.minedex.dsgc.common.cache.utils.CCCBean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @FileName ConfigBean.java
 *
 *
 */
public abstract class ConfigBean implements Serializable {

    /**
     * Identifies which configuration this cache holds; set at construction and replaceable through
     * setConfigCode.
     */
    protected String configCode;

    /**
     * Owner document used by subclasses to create row elements; elements returned to callers
     * belong to this document.
     */
    protected Document doc;

    /**
     * @param configCode
     */
    public ConfigBean(String configCode) throws Exception {
        super();
        // Uses the Oracle XML parser factory directly rather than the JAXP lookup, so that library
        // must be on the classpath, and any parser setup failure propagates out of every subclass
        // constructor.
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        this.doc = factory.newDocumentBuilder().newDocument();
        this.configCode = configCode;
    }

    /**
     * @param cb
     * @param rs
     */
    public abstract boolean loadData(CCCBean cb, ResultSet rs) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     */
    public abstract String getConfigValue(String searchKey, String searchKeyValue, String configColumn) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     * @throws Exception
     */
    public abstract String getConfigIsExist(String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param nodeName
     * @return
     */
    public abstract Element getConfigRowEleValue(String searchKey, String searchKeyValue, String nodeName) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param nodeName
     * @return
     */
    public abstract String getConfigRowValue(String searchKey, String searchKeyValue, String nodeName) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @return
     */
    public abstract List<Map<String, String>> getConfigRowListValue(String searchKey, String searchKeyValue) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     */
    public abstract List<String> getConfigColumnListValue(String searchKey, String searchKeyValue, String configColumn) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     * @throws Exception
     */
    public abstract Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue, String configColumn) throws Exception;

    /**
     * @param searchKey
     * @param searchKeyValue
     * @return
     * @throws Exception
     */
    public abstract Set<String> getConfigColumnSetValue(String searchKey, String searchKeyValue) throws Exception;

    /**
     * Subclasses throw for the lookups their storage layout cannot answer, so callers must match
     * the method to the store type chosen by ConfigBeanFactory.
     */
    public abstract String getConfigColumnValue(String searchKey, String searchKeyValue) throws Exception;


    /**
     * @param configCode the configCode to set  
     */
    public void setConfigCode(String configCode) {
        this.configCode = configCode;
    }

    /**
     * @return the configCode  
     */
    public String getConfigCode() {
        return configCode;
    }

}
