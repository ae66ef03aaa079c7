/*
 * Shared base for templates that generate service bus resource files such as .proxy, .pipeline,
 * .bix, WSDL, XSD, service account, WADL and JCA. It holds the prefix-to-namespace map and the
 * XPath constants that subclasses use to read and write those XML files, and it decides which
 * directory each generated file goes into and how it is named. Directory and name-suffix choices
 * read configuration properties first and fall back to the static default maps. The generated file
 * list then feeds generateServIBUriList, which pulls inbound HTTP URIs from .proxy files, and
 * generateCustomization, which turns stored .bix files into a customization document that
 * overrides each business service URI. resolveFileDependenciesFiles adds one file's references to
 * a list the caller passes in, so calling it again on each newly found file grows that one list.
 */
package com.minedex.dsgc.common.svcgen.tmpl.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.common.svcgen.bean.OsbTmplCntBean;
import com.minedex.dsgc.common.svcgen.bean.ServUriBean;
import com.minedex.dsgc.common.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.common.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.common.svcgen.utils.OsbSVCTemplDBUtils;
import com.minedex.dsgc.common.svcgen.utils.WsdlParserUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class OsbSVCTemplate  extends SVCTemplate {
    
    
   
    /**
     * Prefix-to-namespace map used for every XPath lookup in this class. Each prefix that appears
     * in an XPATH_ constant, or in an expression built at run time, must be a key here, or the
     * expression cannot be resolved. The static block fills it once, and every subclass instance
     * shares it.
     */
    protected static Map<String,String> nsMp = new HashMap<String,String>();
    
    //获取平台文件类型对应的默认目录名，如果用户配置了可以替换
    protected static Map<String,String> dftDirMp = new HashMap<>();
    
    //获取平台文件类型对应的默认的改名后缀，如果用户配置了可以替换
    protected static Map<String,String> fnSuffixMp = new HashMap<>();
    
    //存放各种文件类型目录的配置键的前缀，读取配置时用
    protected static final String DIR_KEY_PREFIX = "SVC_GEN_OSB_DIR_";
    
    //默认目录的key名称
    protected static final String DIR_KEY_DFT = "SVC_GEN_OSB_DIR_DFT";
    
    //存放文件改名后缀前缀，读取配置时用
    protected static final String FN_SUFFIX_KEY_PREFIX = "SVC_GEN_OSB_FN_SUFFIX_";
    
    
    
    /**
     * XPaths into a proxy service document. They cover the WSDL or WADL it binds to, its port and
     * binding, the pipeline it invokes, its endpoint URI, its binding type and its transport
     * provider id. resolveServIBUriFromProxy reads the last three of these.
     */
    protected static final String XPATH_PS_WSDL = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref";
    protected static final String XPATH_PS_WADL = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wadl/@ref";
    protected static final String XPATH_PS_PORT_NAME = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:port/con:name";
    protected static final String XPATH_PS_PORT_NS = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:port/con:namespace";
    protected static final String XPATH_PS_BINDING_NAME = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name";
    protected static final String XPATH_PS_BINDING_NS = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace";
    protected static final String XPATH_PS_INVOKE = "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref";
    protected static final String XPATH_PS_ED_URI = "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value";
    protected static final String XPATH_PS_BINGING_TYPE = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/@type";
    protected static final String XPATH_PS_ED_PROVIDER_ID = "/ser:proxyServiceEntry/ser:endpointConfig/tran:provider-id";
    
    /**
     * XPaths into a pipeline document. The route-node paths select the first routing action's
     * target service, the toSystem assignment and the outbound transport headers;
     * setTransportHeaderValue builds its own path, which has the same shape as
     * XPATH_PL_TRANS_HEADER.
     */
    protected static final String XPATH_PL_WSDL = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref";
    protected static final String XPATH_PL_WADL = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wadl/@ref";
    protected static final String XPATH_PL_BINDING_NAME = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name";
    protected static final String XPATH_PL_BINDING_NS = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace";
    protected static final String XPATH_PL_ROUTE_NAME = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/@name";
    protected static final String XPATH_PL_ROUTE_SERVICE = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref";
    protected static final String XPATH_PL_TOSYSTEM = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText";
    protected static final String XPATH_PL_TRANS_HEADER = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:transport-headers/tcon:header";
    
    
    /**
     * XPaths into a business service document. generateCustomizationsCnt reads the endpoint URI
     * through XPATH_BS_ED_URI, and resolveFileDependenciesFiles reads the WSDL and service-account
     * refs through XPATH_BS_WSDL and XPATH_BS_SA.
     */
    protected static final String XPATH_BS_WSDL = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref";
    protected static final String XPATH_BS_PORT_NAME = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:name";
    protected static final String XPATH_BS_PORT_NS = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:namespace";
    protected static final String XPATH_BS_BINDING_NAME = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:name";
    protected static final String XPATH_BS_BINDING_NS= "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:namespace";
    protected static final String XPATH_BS_ED_URI = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value";
    protected static final String XPATH_BS_SA = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/http:outbound-properties/http:service-account/@ref";
    protected static final String XPATH_BS_JCA_REF = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:jca-file/@ref";
    protected static final String XPATH_BS_JCA_ADAPTERNAME = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:adapter-name";
    protected static final String XPATH_BS_JCA_OPERATION = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:operation-name";
    protected static final String XPATH_BS_JCA_RFC = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'RFC']/jca:value";
    
    /**
     * Static user name and password inside a service account (.sa) document.
     */
    protected static final String XPATH_SA_USERNAME = "/ser:service-account/ser:static-account/sourcon:username";
    protected static final String XPATH_SA_PASSWD = "/ser:service-account/ser:static-account/sourcon:password";
    
    /**
     * The leading // matches an xsd:import at any depth, not only under the root.
     */
    protected static final String XPATH_XSD_IMPORT= "//xsd:import/@schemaLocation";
    
    /**
     * XPaths into a WADL document: its title and doc element, the embedded schema and its imports,
     * and each method's operation name and its request and response representations.
     */
    protected static final String XPATH_WADL_TITLE="/wadl:application/wadl:doc/@title";
    protected static final String XPATH_WADL_DOC="/wadl:application/wadl:doc";
    protected static final String XPATH_WADL_SCHEMA="/wadl:application/wadl:grammars/xsd:schema";
    protected static final String XPATH_WADL_SCHEMA_IPT_NS="/wadl:application/wadl:grammars/xsd:schema/xsd:import/@namespace";
    protected static final String XPATH_WADL_SCHEMA_IPT_LOC="/wadl:application/wadl:grammars/xsd:schema/xsd:import/@schemaLocation";
    protected static final String XPATH_WADL_RESOURCE_OPERATION="/wadl:application/wadl:resources/wadl:resource/wadl:method/@rest:wsdlOperation";
    protected static final String XPATH_WADL_RESOURCE_REQUEST="/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation";
    protected static final String XPATH_WADL_RESOURCE_REQUEST_EL="/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation/@element";
    protected static final String XPATH_WADL_RESOURCE_RESPONSE="/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation";
    protected static final String XPATH_WADL_RESOURCE_RESPONSE_EL="/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation/@element";

    
    /**
     * File extensions, including the leading dot. They serve as keys into dftDirMp and fnSuffixMp
     * and as parts of the configuration keys, and dependency refs get them appended.
     */
    protected static final String FILE_SUFFIX_PROXY = ".proxy";
    protected static final String FILE_SUFFIX_BIX = ".bix";
    protected static final String FILE_SUFFIX_PIPELINE = ".pipeline";
    protected static final String FILE_SUFFIX_WSDL = ".wsdl";
    protected static final String FILE_SUFFIX_XSD = ".xsd";
    protected static final String FILE_SUFFIX_XSL = ".xsl";
    protected static final String FILE_SUFFIX_XQY = ".xqy";
    protected static final String FILE_SUFFIX_SA = ".sa";
    protected static final String FILE_SUFFIX_WADL = ".wadl";
    protected static final String FILE_SUFFIX_JCA = ".jca";
    
    /**
     * Owner types and the replace type used in customization XML. The same text is written
     * literally into getBSCustomizations, so to read a value back, getCustomizationReplaceValue
     * must be given CUST_OWNER_TYPE_BS and CUST_REPLACE_TYPE_URI.
     */
    protected static final String  CUST_OWNER_TYPE_BS="BusinessService";
    protected static final String  CUST_OWNER_TYPE_PL="Pipeline";
    protected static final String  CUST_OWNER_TYPE_PS="ProxyService";    
    
    protected static final String  CUST_REPLACE_TYPE_URI ="Service URI";
    
    
    
    
    static {
        nsMp.put("ser","http://www.bea.com/wli/sb/services");
        nsMp.put("con","http://www.bea.com/wli/sb/services/bindings/config");
        nsMp.put("tran","http://www.bea.com/wli/sb/transports");
        nsMp.put("env","http://www.bea.com/wli/config/env");
        nsMp.put("pcon", "http://www.bea.com/wli/sb/pipeline/config");
        nsMp.put("rcon", "http://www.bea.com/wli/sb/stages/routing/config");
        nsMp.put("tcon", "http://www.bea.com/wli/sb/stages/transform/config");
        nsMp.put("scon", "http://www.bea.com/wli/sb/stages/config");
        nsMp.put("sourcon", "http://www.bea.com/wli/sb/resources/config");
        nsMp.put("bcon", "http://xmlns.oracle.com/servicebus/business/config");
        nsMp.put("http", "http://www.bea.com/wli/sb/transports/http");
        nsMp.put("xsd", "http://www.w3.org/2001/XMLSchema");
        nsMp.put("cus", "http://www.bea.com/wli/config/customizations");
        nsMp.put("xt", "http://www.bea.com/wli/config/xmltypes");
        nsMp.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        nsMp.put("jca", "http://www.bea.com/wli/sb/transports/jca");
        nsMp.put("wadl","http://wadl.dev.java.net/2009/02");
        nsMp.put("rest", "http://www.oracle.com/soa/rest");
        
		// Default folder for each file type; getFileSpecifyDir uses these only when no
		// configuration property is set. .xsl and .xqy have no entry, so they fall through to the
		// SVC_GEN_OSB_DIR_DFT property and then to the "dft" entry here.
		dftDirMp.put(FILE_SUFFIX_PROXY,"ProxyServices");
		dftDirMp.put(FILE_SUFFIX_BIX,"BusinessServices");
		dftDirMp.put(FILE_SUFFIX_PIPELINE,"Pipelines");
		dftDirMp.put(FILE_SUFFIX_WSDL,"Resources");
		dftDirMp.put(FILE_SUFFIX_XSD,"Resources");
		dftDirMp.put(FILE_SUFFIX_SA,"SA");
		dftDirMp.put(FILE_SUFFIX_WADL,"Resources");
		dftDirMp.put(FILE_SUFFIX_JCA,"Resources");
		dftDirMp.put("dft","Resources");
		
		// Default name suffix for each file type, inserted before the extension by
		// getFileFullName. Types missing here, such as .wadl, .jca, .xsl and .xqy, get an empty
		// name suffix unless a property supplies one.
		fnSuffixMp.put(FILE_SUFFIX_PROXY,"PS");
		fnSuffixMp.put(FILE_SUFFIX_BIX,"BS");
		fnSuffixMp.put(FILE_SUFFIX_PIPELINE,"Pipeline");
		fnSuffixMp.put(FILE_SUFFIX_WSDL,"WSDL");
		fnSuffixMp.put(FILE_SUFFIX_XSD,"XSD");
		fnSuffixMp.put(FILE_SUFFIX_SA,"SA");
    }
    
    /**
     * Only forwards the template code and content bean to SVCTemplate; this class adds no
     * per-instance state.
     */
    public OsbSVCTemplate(String tmplCode, TmplCntBean tcb) {
        super(tmplCode, tcb);
    }
    
    @Override
    protected List<ServUriBean> generateServIBUriList(List<CodeFileBean> generatedFileList) throws Exception {
        // Returns null, not an empty list, when there are no generated files. Otherwise the list
        // may still be empty, because only .proxy files whose parsed bean carries a non-empty
        // inbound URI are added.
        if (generatedFileList!=null && generatedFileList.size()>0) {
            //如果有生成的文件列表，用生成的文件生成IB URI
            List<ServUriBean> uriList = new ArrayList<ServUriBean>();
            Iterator<CodeFileBean> fileIters = generatedFileList.iterator();
            while (fileIters.hasNext()) {
                CodeFileBean cfb = fileIters.next();
                // This suffix match is case-sensitive and exact, while
                // resolveFileDependenciesFiles and generateCustomizationsCnt compare ignoring
                // case.
                if (FILE_SUFFIX_PROXY.equals(cfb.getFileSuffix())) {
                    // resolveServIBUriFromProxy returns null for proxies whose transport is not
                    // HTTP, which is why the result is checked before use.
                    ServUriBean sub = resolveServIBUriFromProxy(cfb.getFileContent());
                    if (sub != null && sub.getIbUri() != null && sub.getIbUri().length() > 0)
                        uriList.add(sub);
                }
            }
            return uriList;
        } else
            return null;
    }

    
    //设置Xml文档指定节点的值
    protected void setNodeValue(Document doc, String xpath, String value) {
        // The write goes through DomXmlUtils with nsMp, so the prefixes in the expression must
        // match keys in that map, not the prefixes declared in the document.
        DomXmlUtils.setNodeTxtValue(doc, nsMp, xpath, value);
    }
    
    //获取Xml文档指定节点的值
    protected String getNodeValue(Document doc, String xpath) {
        // Callers in this class treat both null and an empty string from this lookup as meaning
        // the node is absent.
        return DomXmlUtils.getSingleNodeValue(doc, nsMp, xpath);
    }
    
    /*
     * 根据参数，生成代码文件的路径名称
     * 例如： PROJ/SUB_PROJ/Resources/XSL/XSL_XXXX.XSL  这里面
     *       PROJ 是项目名称
     *       SUB_PROJ 是子项目名称
     *       Resources 是文件按类型存放的目录
     *       XSL_XXXX.XSL 是文件名
     */
    protected String generateFileRelativePath(String projName, String subProjName, String fileName, String fileSuffix) {
        // Parts that are null or empty are skipped without leaving an empty segment. For example,
        // ("Proj", null, "OrderPS.proxy", ".proxy") gives "Proj/ProxyServices/OrderPS.proxy" when
        // no directory property is set. fileName is used as given; this method does not call
        // getFileFullName.
        String parentDir = getFileSpecifyDir(fileSuffix);
        String fileRelativePath = fileName;
        if (parentDir!=null && parentDir.length()>0)
            fileRelativePath = parentDir + "/" + fileRelativePath;
        if (subProjName!=null && subProjName.length()>0)
            fileRelativePath = subProjName + "/" + fileRelativePath;
        if (projName !=null && projName.length()>0)
            fileRelativePath = projName + "/" + fileRelativePath;
        return fileRelativePath;
    }
    
    
    /*
     * 将输入的名称加上设置的后缀，形成文件名
     * 如果本来已经有设置后缀于文件名尾端，就不再追加
     */
    protected String getFileFullName(String fileName, String fileSuffix) {
        // There are three cases. With no name suffix, the extension is only appended when it is
        // missing. If the name already ends with the extension, the name suffix is put in front of
        // the extension. Otherwise the name suffix, unless already present, and then the extension
        // are appended. With defaults, ("Order", ".proxy") and ("OrderPS", ".proxy") both give
        // "OrderPS.proxy".
        if (fileSuffix !=null && fileSuffix.length()>0) {
            String fileNameSuffix = getFileNameSuffix(fileSuffix);
            if (fileNameSuffix !=null && fileNameSuffix.length()>0) {
                //如果已经由后缀名，则看后缀名是否包含指定的名称
                if (fileName.endsWith(fileSuffix)) {
                    // String.replace substitutes every occurrence of the extension text, not only
                    // the trailing one. "Order.proxy" with ".proxy" becomes "OrderPS.proxy".
                    if (!fileName.endsWith(fileNameSuffix + fileSuffix))
                       fileName = fileName.replace(fileSuffix, fileNameSuffix + fileSuffix);
                } else {
                    if (!fileName.endsWith(fileNameSuffix))
                        fileName += fileNameSuffix;
                    fileName += fileSuffix;
                }
            } else {
                if (!fileName.endsWith(fileSuffix))
                    fileName += fileSuffix;
            }
        }
        return fileName;
    }
    
    /*
     * 根据文件类型，获取文件名后缀默认值
     */
    protected String getFileNameSuffix(String fileSuffix) {
        // The result is never null. A property SVC_GEN_OSB_FN_SUFFIX_<ext> wins; a blank property
        // falls back to fnSuffixMp; an unknown or null extension yields "".
        String fileNameSuffix = "";
        if (fileSuffix !=null) {
            String key = FN_SUFFIX_KEY_PREFIX + fileSuffix;
            fileNameSuffix = FndPropertiesHelper.getPropertyValue(key);
            // A blank property counts as unset, so configuration cannot turn the default suffix
            // into an empty one. A non-blank value is returned without trimming.
            if (fileNameSuffix==null || fileNameSuffix.trim().length()==0)
                fileNameSuffix = fnSuffixMp.get(fileSuffix);
        }
            
        if (fileNameSuffix == null)
            fileNameSuffix = "";
        return fileNameSuffix;
    }
    
    /*
     * 根据文件后缀，获取文件指定的存放目录，
     * 如果配置表里有配置，以配置表里内容为准
     */
    protected  String getFileSpecifyDir(String fileSuffix) {
        String dir = null;
        // A null or blank extension is looked up as "N/A". That key has no entry in dftDirMp, so
        // unless SVC_GEN_OSB_DIR_N/A is configured it ends at the default directory.
        if (fileSuffix ==null || fileSuffix.trim().length()==0)
            fileSuffix = "N/A";
        String key = DIR_KEY_PREFIX + fileSuffix;
        dir = FndPropertiesHelper.getPropertyValue(key);
        if (dir==null || dir.trim().length()==0)
            dir = dftDirMp.get(fileSuffix);
        // The fallback order is the type property, then the type default, then the
        // SVC_GEN_OSB_DIR_DFT property, then "Resources". For example, ".xsl" with no properties
        // set resolves to "Resources".
        if (dir==null || dir.trim().length()==0) {
            dir = FndPropertiesHelper.getPropertyValue(DIR_KEY_DFT);
            if (dir==null || dir.trim().length()==0)
                dir = dftDirMp.get("dft");
        }
        return dir;
    }
    
    /**
     * Loads the generation settings for one generation id through prepared statement number 1 from
     * OsbSVCTemplDBUtils. Only the first row is read. If there is no row, or any step throws, the
     * exception is printed and a bean with unset fields is returned instead of an error.
     */
    protected OsbTmplCntBean loadSvcGenTmplCfgParams(String svcGenId) {
        Connection conn=null;
        PreparedStatement ps=null;
        ResultSet rs = null;
        OsbTmplCntBean ocb = new OsbTmplCntBean();
        try {
            conn=DSUtils.getDSGCDBConnect();
            ps=OsbSVCTemplDBUtils.getSQLPreparedStatement(conn, 1);
            ps.setString(1, svcGenId);
            rs=ps.executeQuery();
            // Later rows, if the query returns more than one, are ignored.
            if (rs.next()) {
                ocb.setDeveId(rs.getString("DEVE_ID"));
                ocb.setSgObjCode(rs.getString("SERV_NO"));
                ocb.setTmplCodeFlag(rs.getInt("TMPL_CODE_FLAG"));
                
                ocb.setProjName(rs.getString("PROJ_NAME"));
                ocb.setSubProjName(rs.getString("SUB_PROJ_NAME"));
                
                ocb.setWsdlUri(rs.getString("WSDL_URI"));
                ocb.setWsdlUriUserName(rs.getString("WSDL_UN"));
                ocb.setWsdlUriPasswd(rs.getString("WSDL_PW"));
                ocb.setWsdlFileName(rs.getString("WSDL_FN"));
                ocb.setPortName(rs.getString("PORT_NAME"));
                
                ocb.setBsName(rs.getString("BS_NAME"));
                ocb.setBsUri(rs.getString("BS_URI"));
                ocb.setUname(rs.getString("USER_NAME"));
                ocb.setPasswd(rs.getString("PASSWD"));
                
                ocb.setPlName(rs.getString("PL_NAME"));
                ocb.setPsName(rs.getString("PS_NAME"));
                ocb.setPsUri(rs.getString("PS_URI"));
                
                // This column label is lower case, unlike the others.
                ocb.setProvider(rs.getString("provider"));

                ocb.setTextAttr1(rs.getString("TEXT_ATTRIBUTE1"));
                ocb.setTextAttr2(rs.getString("TEXT_ATTRIBUTE2"));
                ocb.setTextAttr3(rs.getString("TEXT_ATTRIBUTE3"));
                
                ocb.setPsName1(rs.getString("PROXY_SERV_NAME1"));
                ocb.setPsUri1(rs.getString("PROXY_SERV_URI1"));
                
                ocb.setServName(rs.getString("SERV_CODE_NAME"));
                
                ocb.setSaCode(rs.getString("SA_CODE"));
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set, statement and connection are closed in reverse order of opening,
            // even after a failure.
            DSUtils.close(rs);
            DSUtils.close(ps);
            DSUtils.close(conn);
        }
        return ocb;
    }
    
    /*
     * 从给定的文件内容中，解析出文件依赖的ref文件列表
     * resolvedList:已解析过的，不再重复解析
     * fileRelativePath: 文件名称路径
     * fileContent: 内容
     */
    public void resolveFileDependenciesFiles(List<String> resolvedList, String fileRelativePath, String fileContent) {
        // Each reference found below is added at most once, checked with contains on the whole
        // list, so passing the same list over many files avoids duplicates across all of them.
        if (resolvedList == null)
            resolvedList = new ArrayList<String>();
    
        try {
            Document fileDoc;
            String fileSuffix = null;
            // Only the last dot counts, so "A/B.v2/X.bix" yields ".bix"; a path with no dot leaves
            // the suffix null and nothing is added, although the content is still parsed.
            int suffixSubIdex = fileRelativePath.lastIndexOf(".");
            if (suffixSubIdex !=-1) {
                fileSuffix = fileRelativePath.substring(suffixSubIdex);
            }
            
                // Every file is parsed as XML, even one with an unknown extension. A parse failure
                // lands in the catch below, and nothing is added for that file.
                fileDoc = DomXmlUtils.parseToXML(fileContent);
            
            
            // Refs read from .bix, .pipeline and .proxy documents carry no extension, so the
            // expected one is appended before the duplicate check. For example, a WSDL ref
            // "Proj/Resources/Order" is stored as "Proj/Resources/Order.wsdl".
            if (FILE_SUFFIX_BIX.equalsIgnoreCase(fileSuffix)) {
                //如果是业务服务，解析引用的WSDL及SA(service account)
                String wsdlFileRelative = getNodeValue(fileDoc, XPATH_BS_WSDL);
                if (wsdlFileRelative !=null && wsdlFileRelative.length()>0) {
                    wsdlFileRelative +=  FILE_SUFFIX_WSDL;
                    if (!resolvedList.contains(wsdlFileRelative))
                        resolvedList.add(wsdlFileRelative);
                }
                String saRelative = getNodeValue(fileDoc,XPATH_BS_SA);
                if (saRelative !=null && saRelative.length()>0) {
                    saRelative +=  FILE_SUFFIX_SA;
                    if (!resolvedList.contains(saRelative))
                        resolvedList.add(saRelative);
                }
                
            } else if (FILE_SUFFIX_WSDL.equalsIgnoreCase(fileSuffix)) {
                //如果是WSDL文件，解析import的XSD文件列表
                List<String> xsdFiles = WsdlParserUtils.getWSDLImportXsdList(fileContent);
                Iterator<String> xsdIters = xsdFiles.iterator();
                // If the path has no "/", lastIndexOf returns -1 and substring throws. The catch
                // block prints the exception, and no XSD is added.
                String wsdlDir = fileRelativePath.substring(0,fileRelativePath.lastIndexOf("/"));
                while (xsdIters.hasNext()) {
                    String xsdRelativeWsdlLocName = xsdIters.next();
                    //XSD文件名称的路径可以是相对WSDL文件本身的相对路径，要转换为完整相对路径。
                    String xsdRelativePathName = wsdlDir + "/" + xsdRelativeWsdlLocName;
                    xsdRelativePathName = DFileUtils.removeDDPathInFilePath(xsdRelativePathName);
                    if (!resolvedList.contains(xsdRelativePathName))
                        resolvedList.add(xsdRelativePathName);
                }
            } else if (FILE_SUFFIX_PIPELINE.equalsIgnoreCase(fileSuffix)) {
                //如果是管道，解析引用的WSDL文件
                String wsdlFileRelative = getNodeValue(fileDoc,XPATH_PL_WSDL);
                if (wsdlFileRelative !=null && wsdlFileRelative.length()>0) {
                    wsdlFileRelative +=  FILE_SUFFIX_WSDL;
                    if (!resolvedList.contains(wsdlFileRelative))
                        resolvedList.add(wsdlFileRelative);
                }
               //解析引用的WADL文件
                String wadlFileRelative = getNodeValue(fileDoc,XPATH_PL_WADL);
                if (wadlFileRelative !=null && wadlFileRelative.length()>0) {
                    wadlFileRelative +=  FILE_SUFFIX_WADL;
                    if (!resolvedList.contains(wadlFileRelative))
                        resolvedList.add(wadlFileRelative);
                }
                
                //解析service节点引用的服务、XSL等文件
                String serviceXpath = "//*[local-name()='service']";
                List<Node> scNodeList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, serviceXpath);
                if(scNodeList !=null) {
                    Iterator<Node> scIters = scNodeList.iterator();
                    while (scIters.hasNext()) {
                        Node scNode = scIters.next();
                        org.dom4j.XPath refTypeXpath =scNode.createXPath("@xsi:type");
                        refTypeXpath.setNamespaceURIs(nsMp);
                        // A missing xsi:type leaves serviceType null, and
                        // getFileNameWithSuffixByRefType then returns the ref unchanged.
                        Node typeNode =refTypeXpath.selectSingleNode(scNode);
                        String serviceType = null;
                        if(typeNode !=null) {
                            serviceType = typeNode.getText();
                        }
                        org.dom4j.XPath refXpath =scNode.createXPath("@ref");
                        Node refNode =refXpath.selectSingleNode(scNode);
                        if(refNode !=null) {
                            String refName = refNode.getText();
                            refName = getFileNameWithSuffixByRefType(refName, serviceType);
                            
                            if (!resolvedList.contains(refName))
                                resolvedList.add(refName);
                        }
                    }
                }
                
                //解析resource节点引用的文件，类型取自父节点名称
                String resoureXpath = "//*[local-name()='resource']";
                List<Node> resoureList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, resoureXpath);
                if (resoureList!=null) {
                  Iterator<Node> resIters = resoureList.iterator();
                  while (resIters.hasNext()) {
                      Node resNode = resIters.next();
                      Element parEel = resNode.getParent();
                      String refType =parEel.getQName().getName();
                      org.dom4j.XPath refXpath =resNode.createXPath("@ref");
                      Node refNode =refXpath.selectSingleNode(resNode);
                      if(refNode !=null) {
                          String refName = refNode.getText();
                          refName = getFileNameWithSuffixByRefType(refName, refType);
                          if (!resolvedList.contains(refName))
                              resolvedList.add(refName);
                      }
                      
                  }
                }
                   
                
            }  else if (FILE_SUFFIX_PROXY.equalsIgnoreCase(fileSuffix)) {
                //如果是代理服务，解析引用的WSDL文件
                    String wsdlFileRelative = getNodeValue(fileDoc,XPATH_PS_WSDL);
                    if (wsdlFileRelative !=null && wsdlFileRelative.length()>0) {
                        wsdlFileRelative +=  FILE_SUFFIX_WSDL;
                        if (!resolvedList.contains(wsdlFileRelative))
                            resolvedList.add(wsdlFileRelative);
                    }
                   //解析引用的WADL文件
                    String wadlFileRelative = getNodeValue(fileDoc,XPATH_PS_WADL);
                    if (wadlFileRelative !=null && wadlFileRelative.length()>0) {
                        wadlFileRelative +=  FILE_SUFFIX_WADL;
                        if (!resolvedList.contains(wadlFileRelative))
                            resolvedList.add(wadlFileRelative);
                    }
                    
                    // The proxy's invoke reference, usually the pipeline, is resolved the same way
                    // as pipeline service nodes, through its xsi:type.
                    String serviceXpath = "//*[local-name()='invoke']";
                    List<Node> ivNodeList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, serviceXpath);
                    if(ivNodeList !=null) {
                        Iterator<Node> ivIters = ivNodeList.iterator();
                        while (ivIters.hasNext()) {
                            Node ivNode = ivIters.next();
                            org.dom4j.XPath refTypeXpath =ivNode.createXPath("@xsi:type");
                            refTypeXpath.setNamespaceURIs(nsMp);
                            Node typeNode =refTypeXpath.selectSingleNode(ivNode);
                            String serviceType = null;
                            if(typeNode !=null) {
                                serviceType = typeNode.getText();
                            }
                            org.dom4j.XPath refXpath =ivNode.createXPath("@ref");
                            Node refNode =refXpath.selectSingleNode(ivNode);
                            if(refNode !=null) {
                                String refName = refNode.getText();
                                refName = getFileNameWithSuffixByRefType(refName, serviceType);
                                
                                if (!resolvedList.contains(refName))
                                    resolvedList.add(refName);
                            }
                        }
                    }
                
                
                
                
            }  
            
            
        } catch (Exception e) {
            // Failures are only printed. Entries added before the failure stay in resolvedList, so
            // a partly read file still adds some dependencies.
            e.printStackTrace();
        }
        
        
    }
    
    /**
     * Uses substring matches tried in a fixed order, so a type text only needs to contain the
     * marker. For example, "ref:BusinessServiceRef" gives ref + ".bix". A null or unrecognised
     * type returns the ref unchanged, which leaves it without an extension.
     */
    private  String getFileNameWithSuffixByRefType(String ref,String refType) {
        if(refType !=null && refType.contains("BusinessServiceRef")) {
            return ref+".bix";
        } else if(refType !=null && refType.contains("ProxyRef")) {
            return ref+".proxy";
        } else if(refType !=null && refType.contains("PipelineRef")) {
            return ref+".pipeline";
        } else if(refType !=null && refType.contains("xsltTransform")) {
            return ref+".xsl";
        } else if(refType !=null && refType.contains("xqueryTransform")) {
            return ref+".xqy";
        } else {
            return ref;
        }
    }
    
    
    
    //用户自定义配置
    @Override
    public RtnMsgBean generateCustomization(String sgObjCode){
        // Any exception, from reading the stored files or from building the XML, becomes a failed
        // return code whose message holds the exception detail; nothing is thrown to the caller.
        RtnMsgBean rmb = new RtnMsgBean();
        try {
            // queryServCodeFiles comes from SVCTemplate and loads the files already stored for
            // this service code, not files from a current generation run.
            List<CodeFileBean> generatedFileList = queryServCodeFiles(sgObjCode);
            String custCnt = generateCustomizationsCnt(generatedFileList);
            rmb.setRtnCodeSuccess();
            rmb.setRtnMsg("执行成功！");
            // On success the whole customization XML document is returned in the first return
            // value.
            rmb.setRtnValue1(custCnt);
        } catch (Exception e) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return rmb;
    }
    
    private String generateCustomizationsCnt(List<CodeFileBean> generatedFileList) throws Exception {
        String custCnt="";
        // Only business service files add entries. An empty or null list still yields a valid root
        // element with no children.
        if (generatedFileList!=null && generatedFileList.size()>0) {
            Iterator<CodeFileBean> iters = generatedFileList.iterator();
            while (iters.hasNext()) {
                CodeFileBean cfb = iters.next();
                if (FILE_SUFFIX_BIX.equalsIgnoreCase(cfb.getFileSuffix())) {
                    Document doc = DomXmlUtils.parseToXML(cfb.getFileContent());
                    // A .bix without an endpoint URI yields null here, and getBSCustomizations
                    // then adds nothing for it.
                    String bsUri = getNodeValue(doc,XPATH_BS_ED_URI);
                    custCnt+= getBSCustomizations(cfb.getFileNamePath(), bsUri);
                }
                    
                
            }
        }
        
        // The cus, xsi and xt prefixes declared on the root are the ones used literally by each
        // fragment from getBSCustomizations. Each fragment also declares the xs prefix for its own
        // value type.
        String xmlRoot = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cus:Customizations xmlns:cus=\"http://www.bea.com/wli/config/customizations\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xt=\"http://www.bea.com/wli/config/xmltypes\">";
        custCnt=xmlRoot + custCnt  +"</cus:Customizations>";
        return custCnt;
    }
    
    
    
    private String getBSCustomizations(String bsFilePath, String bsUri) throws Exception {
        String res = "";
        // The path is cut at its last dot before the null check below, so a null path throws here
        // and a path with no dot throws StringIndexOutOfBounds; the exception reaches
        // generateCustomization, which reports failure.
        String bsFilePathNoSuffix = bsFilePath.substring(0,bsFilePath.lastIndexOf("."));
        // An empty URI produces no fragment, so that service keeps the URI stored in its file.
        if (bsFilePath != null && bsFilePath.length() > 0 && bsUri != null && bsUri.length() > 0) {
        	// Builds one environment-value replacement that sets the Service URI at location 0 of
        	// the owning business service. The owner path is the file path without its extension,
        	// so "Proj/BusinessServices/OrderBS.bix" is written as
        	// "Proj/BusinessServices/OrderBS".
        	res = res + "\n    <cus:customization xsi:type=\"cus:EnvValueActionsCustomizationType\">"
        	        + "\n        <cus:description/>"
        	        + "\n        <cus:owners>"
        	        + "\n            <xt:owner>"
        	        + "\n                <xt:type>BusinessService</xt:type>"
        	        + "\n                <xt:path>"
        	        + bsFilePathNoSuffix + "</xt:path>"
        	        + "\n            </xt:owner>"
        	        + "\n        </cus:owners>"
        	        + "\n        <cus:actions>"
        	        + "\n            <xt:replace>"
        	        + "\n                <xt:envValueType>Service URI</xt:envValueType>"
        	        + "\n                <xt:location>0</xt:location>"
        	        + "\n                <xt:value xsi:type=\"xs:string\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        	        + bsUri + "</xt:value>"
        	        + "\n            </xt:replace>"
        	        + "\n        </cus:actions>"
        	        + "\n    </cus:customization>\n";
        }
        return res;
    }
    
    /**
     * Reads back a value written in the form getBSCustomizations uses. The customization must have
     * an owner whose path and type both match, and a replace whose envValueType equals
     * replaceName. The path must be given without its extension. If no node matches, the result is
     * whatever getNodeValue returns for a missing node.
     */
    public String getCustomizationReplaceValue(Document custDoc, String fileRelativePathNoSuffix,String fileType, String replaceName) {
    // The arguments are placed inside single-quoted XPath string literals, so they are compared as
    // exact text.
    String xpathStr ="/cus:Customizations/cus:customization[cus:owners/xt:owner[xt:path = '"+fileRelativePathNoSuffix
              +"' and xt:type = '"+fileType+"']]/cus:actions/xt:replace[xt:envValueType='"+replaceName+"']/xt:value";
        return getNodeValue(custDoc, xpathStr);
    }
    
    //从proxy文档中解析出内部URI
    protected ServUriBean resolveServIBUriFromProxy(String proxyCnt) throws Exception {
        // A null content returns null before parsing. Invalid XML throws and is not caught here;
        // in generateServIBUriList that exception propagates to its caller.
        if (proxyCnt == null)
            return null;
        Document proxyDoc = DomXmlUtils.parseToXML(proxyCnt);
        String transType = getNodeValue(proxyDoc, XPATH_PS_ED_PROVIDER_ID);
        ServUriBean res = null;
        // Only an HTTP transport gives a bean; any other provider id, or none, returns null.
        if (transType !=null && "http".equals(transType)) {
            res = new ServUriBean();
            res.setTransportType("http");
            String isSoap = getNodeValue(proxyDoc, XPATH_PS_BINGING_TYPE);
            // The exact text "SOAP" marks a SOAP binding; any other binding type, or none, is
            // reported as REST.
            if (isSoap !=null && "SOAP".equals(isSoap))
                res.setUriType("SOAP");
            else
                res.setUriType("REST");
            String ibUri = getNodeValue(proxyDoc, XPATH_PS_ED_URI);
            res.setIbUri(ibUri);
        }
        return res;
    }
    
    //生成Pipeline outbound定义的 transport headers标签
    protected String generateTransportHeaderXML(Document plDoc,Map<String, String>  headers) {
        
        String heaerXmlStr = "";
        
        
        // The prefixes are taken from the pipeline document's own declarations, so the generated
        // fragment uses the same prefixes as the document it is pasted into, not the keys of nsMp.
        String headerNodeNsPrefix = DomXmlUtils.getDeclaredNSPrefix(plDoc, nsMp.get("tcon"));
        String xtNodeNsPrefix = DomXmlUtils.getDeclaredNSPrefix(plDoc, nsMp.get("scon"));
        
        // Returns "" when there are no headers. Otherwise header order follows the map's iteration
        // order, and each value is wrapped in single quotes to form an XQuery string literal. For
        // example, {"X-Sys": "ERP"} gives a header named X-Sys whose xqueryText is 'ERP'.
        if (headers != null && headers.size()>0 ) {
            Iterator<String> headerKeyIters = headers.keySet().iterator();
            while (headerKeyIters.hasNext()) {
                String keyName = headerKeyIters.next();
                String tmpHeader ="\n                                <" + headerNodeNsPrefix + ":header value=\"expression\" name=\"" + keyName +"\">";
                tmpHeader +="\n                                    <" + xtNodeNsPrefix  + ":xqueryText>'" + headers.get(keyName) +"'</" + xtNodeNsPrefix  + ":xqueryText>";
                tmpHeader +="\n                                </"+headerNodeNsPrefix+":header>";
                heaerXmlStr+=tmpHeader;
            }
        }
        return heaerXmlStr;
        
        
    }
    
    
    
    protected void setTransportHeaderValue(Document doc, String headerName, String headerValue) {
        // Selects only the header whose name attribute equals headerName within the routing
        // action's outbound transport headers. The value gets the same single-quote wrapping as
        // generateTransportHeaderXML, so the stored text stays an XQuery string literal.
        String xpath = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:transport-headers/tcon:header[@name=\'"+headerName+"\']/scon:xqueryText";
        setNodeValue(doc, xpath,"\'"+headerValue+"\'");
    }
    
    protected void covertTcbToOcb(TmplCntBean tcb, OsbTmplCntBean ocb) {
        // Does nothing when either bean is null. Otherwise it copies field by field from the
        // generic template bean into the bean type used by these templates.
        if (tcb!=null && ocb!=null) {
            ocb.setDeveId(tcb.getDeveId()); 
            ocb.setSgObjCode(tcb.getSgObjCode());
            ocb.setTmplCodeFlag(tcb.getTmplCodeFlag()); 
            
            ocb.setServName(tcb.getServNameCode());
            // The project and sub-project names come from the bean's directory fields, and they
            // later become the first two path segments in generateFileRelativePath.
            ocb.setProjName(tcb.getProjDir());
            ocb.setSubProjName(tcb.getServDir());
            
            // The three WSDL access values are read from the same generic text attributes that are
            // copied again as textAttr1 to textAttr3 below, so each value ends up in both places.
            ocb.setWsdlUri(tcb.getTextAttr1()); 
            ocb.setWsdlUriUserName(tcb.getTextAttr2()); 
            ocb.setWsdlUriPasswd(tcb.getTextAttr3()); 
            ocb.setWsdlFileName(tcb.getWsdlName());
            ocb.setPortName(tcb.getSltPort());
            
            ocb.setBsName(tcb.getBsName());
            ocb.setBsUri(tcb.getBsURI());
            ocb.setUname(tcb.getBsName());
            ocb.setPasswd(tcb.getBsPasswd());
            
            ocb.setPlName(tcb.getPlName());
            ocb.setPsName(tcb.getPsName());
            ocb.setPsUri(tcb.getPsUri());
            
            ocb.setProvider(tcb.getProvider());

            ocb.setTextAttr1(tcb.getTextAttr1());
            ocb.setTextAttr2(tcb.getTextAttr2());
            ocb.setTextAttr3(tcb.getTextAttr3());
            
            ocb.setPsName1(tcb.getPsName1());
            ocb.setPsUri1(tcb.getPsUri1());
            
            
        }
    }
    
    
    
    
    
}
