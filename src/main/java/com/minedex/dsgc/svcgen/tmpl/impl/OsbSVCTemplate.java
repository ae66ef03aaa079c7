/*
 * Base for templates that generate service-bus project files (proxy, pipeline, business service,
 * WSDL, XSD and related resources) and then read those generated files back. Shared static tables
 * hold namespace prefixes, default subfolders and file-name markers; configuration properties are
 * checked first and the tables serve as fallbacks for folder and name rules. Fixed XPath
 * expressions are run against parsed documents through the shared prefix map. From generated files
 * it derives inbound URI lists, lists of referenced files, business-service URI customizations and
 * the absolute path of a proxy's WSDL after writing the files to a temporary directory. Template
 * parameters come either from a database row or from a TmplCntBean copied field by field.
 */
package com.minedex.dsgc.svcgen.tmpl.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.OsbTmplCntBean;
import com.minedex.dsgc.svcgen.bean.ServUriBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.svcgen.utils.OsbSVCTemplDBUtils;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * OSB服务模板
 *
 */
public abstract class OsbSVCTemplate extends SVCTemplate {
	//命名空间前缀 定义 USED_BY 各个模板
	protected static Map<String,String> nsMp = new HashMap<String,String>(); 
	//文件存放目录
	protected static Map<String,String> dftDirMp = new HashMap<String,String>();
	//文件名后缀
	protected static Map<String,String> fnSuffixMp = new HashMap<String,String>();
	
	/**
	 * The full property key is this prefix plus a suffix that includes its dot, e.g.
	 * SVC_GEN_OSB_DIR_.wsdl; read by getFileSpecifyDir.
	 */
	protected static final String DIR_KEY_PREFIX = "SVC_GEN_OSB_DIR_"; //OSB 文件子目录存放PREFIX
	
	/**
	 * Property consulted only when neither the suffix-specific property nor dftDirMp gives a
	 * folder for the suffix.
	 */
	protected static final String DIR_KEY_DFT = "SVC_GEN_OSB_DIR_DFT"; //OSB 文件默认子目录
	
	/**
	 * Joined with a suffix such as .proxy to form the property key read by getFileNameSuffix.
	 */
	protected static final String FN_SUFFIX_KEY_PREFIX = "SVC_GEN_OSB_FN_SUFFIX_"; //OSB 文件名后缀 PREFIX
	
	//PS  XPATH.
	protected static final String XPATH_PS_WSDL = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref";  //相对路径文件名无后缀
	/**
	 * Read by resolveFileDependenciesFiles; .wadl is appended to the ref it yields.
	 */
	protected static final String XPATH_PS_WADL = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wadl/@ref";  //相对路径文件名无后缀
	protected static final String XPATH_PS_PORT_NAME = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:port/con:name"; //portName
	protected static final String XPATH_PS_PORT_NS = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:port/con:namespace"; //portNamespace
	protected static final String XPATH_PS_BINDING_NAME = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name"; //bindingName
	protected static final String XPATH_PS_BINDING_NS = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace"; //bindingNamespace
	protected static final String XPATH_PS_INVOKE = "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref"; //相对路径文件名无后缀
	/**
	 * Compared with the requested inbound URI in getWSDLRefByURIInPS and copied into each
	 * ServUriBean built from a proxy.
	 */
	protected static final String XPATH_PS_ED_URI = "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value"; //PS URI.
	/**
	 * Only the exact text SOAP makes resolveServIBUriFromProxy enumerate WSDL operations; any
	 * other value, including a missing attribute, gives a single REST entry.
	 */
	protected static final String XPATH_PS_BINGING_TYPE = "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/@type"; //SOAP 或 null
	/**
	 * Only the value http lets a proxy contribute inbound URIs.
	 */
	protected static final String XPATH_PS_ED_PROVIDER_ID = "/ser:proxyServiceEntry/ser:endpointConfig/tran:provider-id"; //PROVIDER_ID.
			
	//PL XPATH
	protected static final String XPATH_PL_WSDL = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref"; //相对路径文件名无后缀
	protected static final String XPATH_PL_WADL = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wadl/@ref"; //相对路径文件名无后缀
	protected static final String XPATH_PL_BINDING_NAME = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name"; //bindingName
	protected static final String XPATH_PL_BINDING_NS = "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace"; //bindingNamespace
	protected static final String XPATH_PL_ROUTE_NAME = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/@name"; //调用路由名称
	protected static final String XPATH_PL_ROUTE_SERVICE = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref"; //路由调用的服务
	/**
	 * The predicate picks the assign whose varName is toSystem inside the route's outbound
	 * transform.
	 */
	protected static final String XPATH_PL_TOSYSTEM = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText"; //toSystem 赋值表达式
	protected static final String XPATH_PL_TRANS_HEADER = "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:transport-headers/tcon:header"; //出站传输头
	
	//BS XPATH
	protected static final String XPATH_BS_WSDL = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref"; //相对路径文件名无后缀
	protected static final String XPATH_BS_PORT_NAME = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:name"; //portName
	protected static final String XPATH_BS_PORT_NS = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:namespace"; //portNamespace
	protected static final String XPATH_BS_BINDING_NAME = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:name"; //bindingName
	protected static final String XPATH_BS_BINDING_NS = "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:namespace"; //bindingNamespace
	/**
	 * Its text becomes the replacement value in the generated Service URI customization.
	 */
	protected static final String XPATH_BS_ED_URI = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value"; //BS URI.
	/**
	 * Read during dependency resolution; .sa is appended to form the referenced file path.
	 */
	protected static final String XPATH_BS_SA = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/http:outbound-properties/http:service-account/@ref"; //相对路径文件名无后缀
	protected static final String XPATH_BS_JCA_REF = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:jca-file/@ref"; //相对路径文件名无后缀
	protected static final String XPATH_BS_JCA_ADAPTERNAME = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:adapter-name"; //adapterName
	protected static final String XPATH_BS_JCA_OPERATION = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:operation-name"; //operationName
	/**
	 * The predicate selects the property whose name child equals RFC.
	 */
	protected static final String XPATH_BS_JCA_RFC = "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'RFC']/jca:value"; //RFC
	
	/**
	 * Evaluated against a service-account document, not a service entry; sourcon is the resources
	 * config prefix in nsMp.
	 */
	protected static final String XPATH_SA_USERNAME = "/ser:service-account/ser:static-account/sourcon:username"; //USERNAME
	protected static final String XPATH_SA_PASSWD = "/ser:service-account/ser:static-account/sourcon:password"; //PASSWORD
	
	//XSD
	protected static final String XPATH_XSD_IMPORT = "//xsd:import/@schemaLocation"; //schemaLocation
	/*以下为 wadl 解析路径*/
    /** /wadl:application/wadl:doc@title */
    protected static final String XPATH_WADL_TITLE = "/wadl:application/wadl:doc/@title";
    /** /wadl:application/wadl:doc */
    protected static final String XPATH_WADL_DOC = "/wadl:application/wadl:doc";
    /** /wadl:application/wadl:grammars/xsd:schema */
    protected static final String XPATH_WADL_SCHEMA = "/wadl:application/wadl:grammars/xsd:schema";
    /** /wadl:application/wadl:grammars/xsd:schema/xsd:import/@namespace */
    protected static final String XPATH_WADL_SCHEMA_IPT_NS = "/wadl:application/wadl:grammars/xsd:schema/xsd:import/@namespace";
    /** /wadl:application/wadl:grammars/xsd:schema/xsd:import/@schemaLocation */
    protected static final String XPATH_WADL_SCHEMA_IPT_LOC = "/wadl:application/wadl:grammars/xsd:schema/xsd:import/@schemaLocation";
    /* /wadl:application/wadl:resources/wadl:resource/wadl:method/@rest:wsdlOperation */
    protected static final String XPATH_WADL_RESOURCE_OPERATION = "/wadl:application/wadl:resources/wadl:resource/wadl:method/@rest:wsdlOperation";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json'] */
    protected static final String XPATH_WADL_RESOURCE_JSON_REQUEST = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json']";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json']/@element */
    protected static final String XPATH_WADL_RESOURCE_JSON_REQUEST_EL = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json']/@element";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json'] */
    protected static final String XPATH_WADL_RESOURCE_JSON_RESPONSE = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json']";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json']/@element */
    protected static final String XPATH_WADL_RESOURCE_JSON_RESPONSE_EL = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json']/@element";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml'] */
    protected static final String XPATH_WADL_RESOURCE_XML_REQUEST = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml']";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml']/@element */
    protected static final String XPATH_WADL_RESOURCE_XML_REQUEST_EL = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml']/@element";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml'] */
    protected static final String XPATH_WADL_RESOURCE_XML_RESPONSE = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml']";
    /** /wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml']/@element */
    protected static final String XPATH_WADL_RESOURCE_XML_RESPONSE_EL = "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml']/@element";
	
	//文件后缀定义
	protected static final String FILE_SUFFIX_PROXY = ".proxy";
	/**
	 * Suffixes include the leading dot; they key dftDirMp and fnSuffixMp and are appended directly
	 * to ref attribute values, which carry no extension.
	 */
	protected static final String FILE_SUFFIX_BIX = ".bix";
	protected static final String FILE_SUFFIX_PIPELINE = ".pipeline";
	protected static final String FILE_SUFFIX_WSDL = ".wsdl";
	protected static final String FILE_SUFFIX_XSD = ".xsd";
	protected static final String FILE_SUFFIX_XSL = ".xsl";
	protected static final String FILE_SUFFIX_XQY = ".xqy";
	protected static final String FILE_SUFFIX_SA = ".sa";
	protected static final String FILE_SUFFIX_WADL = ".wadl";
	protected static final String FILE_SUFFIX_JCA = ".jca";
	
	//customization owner 类型
	protected static final String CUST_OWNER_TYPE_BS = "BusinessService";
	protected static final String CUST_OWNER_TYPE_PL = "Pipeline";
	protected static final String CUST_OWNER_TYPE_PS = "ProxyService";
	
	/**
	 * Written as envValueType in each business-service customization built by getBSCustomizations.
	 */
	protected static final String CUST_REPLACE_TYPE_URI = "Service URI";
	
	static {
		// Every XPath in this class is evaluated with this map, so each prefix used in the
		// constants above must be registered here; a prefix in a constant need not match the
		// prefix the parsed file itself declares.
		nsMp.put("ser", "http://www.bea.com/wli/sb/services");
		nsMp.put("con", "http://www.bea.com/wli/sb/services/bindings/config");
		nsMp.put("tran", "http://www.bea.com/wli/sb/transports");
		nsMp.put("env", "http://www.bea.com/wli/config/env");
		nsMp.put("pcon", "http://www.bea.com/wli/sb/pipeline/config");
		nsMp.put("rcon", "http://www.bea.com/wli/sb/stages/routing/config");
		nsMp.put("tcon", "http://www.bea.com/wli/sb/stages/transform/config");
		nsMp.put("scon", "http://www.bea.com/wli/sb/stages/config");
		nsMp.put("sourcon", "http://www.bea.com/wli/sb/resources/config");
		nsMp.put("bcon", "http://xmlns.oracle.com/servicebus/business/config");
		nsMp.put("http", "http://www.bea.com/wli/sb/transports/http");
		nsMp.put("xsd", "http://www.w3.org/2001/XMLSchema");
		nsMp.put("cus", "http://www.bea.com/wli/config/customizations");
		nsMp.put("xt","http://www.bea.com/wli/config/xmltypes");
		nsMp.put("xsi","http://www.w3.org/2001/XMLSchema-instance");
		nsMp.put("jca","http://www.bea.com/wli/sb/transports/jca");
		nsMp.put("wadl", "http://wadl.dev.java.net/2009/02");
		nsMp.put("rest","http://www.oracle.com/soa/rest");
	}
	
	static {
		// Default subfolder per suffix. Suffixes with no entry, such as .xsl and .xqy, fall
		// through to the SVC_GEN_OSB_DIR_DFT property and then to the dft entry, Resources.
		dftDirMp.put(FILE_SUFFIX_PROXY, "ProxyServices");
		dftDirMp.put(FILE_SUFFIX_BIX, "BusinessServices");
		dftDirMp.put(FILE_SUFFIX_PIPELINE, "Pipelines");
		dftDirMp.put(FILE_SUFFIX_WSDL, "Resources");
		dftDirMp.put(FILE_SUFFIX_XSD, "Resources");
		dftDirMp.put(FILE_SUFFIX_SA, "SA");
		dftDirMp.put(FILE_SUFFIX_WADL, "Resources");
		dftDirMp.put(FILE_SUFFIX_JCA, "Resources");
		dftDirMp.put("dft", "Resources");
	}
	
	static {
		// Marker appended to base names by getFileFullName, e.g. Order with .proxy becomes
		// OrderPS.proxy; a suffix with no entry here and no property gets no marker.
		fnSuffixMp.put(FILE_SUFFIX_PROXY, "PS");
		fnSuffixMp.put(FILE_SUFFIX_BIX, "BS");
		fnSuffixMp.put(FILE_SUFFIX_PIPELINE, "Pipeline");
		fnSuffixMp.put(FILE_SUFFIX_WSDL, "WSDL");
		fnSuffixMp.put(FILE_SUFFIX_XSD, "XSD");
		fnSuffixMp.put(FILE_SUFFIX_SA, "SA");
	}
	
	/**
	 * Passes the template code and content bean to SVCTemplate; getRootWSDLFilePath later reads
	 * the service code from this.tcb.
	 */
	public OsbSVCTemplate(String tmplCode,TmplCntBean tcb) {
		super(tmplCode,tcb);
	}
	
	/**
	 * 从生成的 proxy 文件中解析服务入站 URI 列表（含 SoapOperation）
	 */
	@Override
	protected List<ServUriBean> generateServIBUriList(
			List<CodeFileBean> generatedFileList) throws Exception {
	
		// Null or empty input yields null rather than an empty list, so callers must handle both.
		if(generatedFileList == null || generatedFileList.size() <= 0) {
			return null;
		}
		
		List<ServUriBean> uriList = new ArrayList<ServUriBean>();
		
		Iterator<CodeFileBean> fileIters = generatedFileList.iterator();
		
		// All generated files are written out first so a proxy's WSDL can be opened from disk;
		// resolveServIBUriFromProxy looks this map up with a WSDL ref plus .wsdl as the key.
		Map<String, String> filePathMap = this.writeCodeFileToTmpDir(generatedFileList);
		while(fileIters.hasNext()) {
			CodeFileBean cfb = fileIters.next();
			
			// Only proxy files contribute, matched case-sensitively on the suffix; the list stays
			// empty when no proxy is http-based.
			if(FILE_SUFFIX_PROXY.equals(cfb.getFileSuffix())) {
				resolveServIBUriFromProxy(cfb.getFileContent(),filePathMap,uriList);
			}
		}
		
		return uriList;
	}

	/**
	 * 根据指定的XPath, 设置 XML DOCUMENT 的节点值
	 * @param doc
	 * @param xpath
	 * @param value
	 */
	protected void setNodeValue(Document doc,String xpath,String value) {
		// Prefixes in xpath must be ones registered in nsMp.
		DomXmlUtils.setNodeTxtValue(doc, nsMp, xpath, value);
	}
	
	/**
	 * 根据指定的XPath, 获取 XML DOCUMENT 的节点值
	 * @param doc
	 * @param xpath
	 * @return
	 */
	protected String getNodeValue(Document doc,String xpath) {
		// Callers in this class treat a null result as an absent node.
		return DomXmlUtils.getSingleNodeValue(doc, nsMp, xpath);
	}
	
	/**
	 * 根据 projName subProjName fileName fileSuffix 生成相对路径
	 * @param projName
	 * @param subProjName
	 * @param fileName
	 * @param fileSuffix
	 * @return
	 */
	protected String generateFileRelativePath(String projName,String subProjName,String fileName,String fileSuffix) {
		// The path is built inside out: folder, then subproject, then project, each skipped when
		// null or empty. Example: projName P, subProjName S, fileName A.wsdl, suffix .wsdl with no
		// property set gives P/S/Resources/A.wsdl.
		String parentDir = this.getFileSpecifyDir(fileSuffix);
		String fileRelativePath = fileName;
		if(parentDir != null && parentDir.length() > 0) {
			fileRelativePath = parentDir + "/" + fileRelativePath;
		}
		
		if(subProjName != null && subProjName.length() > 0) {
			fileRelativePath = subProjName + "/" + fileRelativePath;
		}
		
		if(projName != null && projName.length() > 0) {
			fileRelativePath = projName + "/" +fileRelativePath;
		}
		
		return fileRelativePath;
	}
	
	/**
	 * 得到文件的完整文件名（含后缀）
	 * @param fileName
	 * @param fileSuffix
	 * @return
	 */
	protected String getFileFullName(String fileName,String fileSuffix) {
		// A null or empty fileSuffix returns fileName unchanged.
		if(fileSuffix != null && fileSuffix.length() > 0) {
			//配置文件后缀名 根据 SVC_GEN_OSB_FN_SUFFIX_PREFIX + 后缀 配置
			String fileNameSuffix = this.getFileNameSuffix(fileSuffix);
			
			//确保文件名含有文件后缀
			if(fileNameSuffix != null && fileNameSuffix.length() > 0) {
				// Name already ends with the extension: the marker is inserted before it unless
				// present, e.g. Order.proxy becomes OrderPS.proxy and OrderPS.proxy stays.
				// String.replace substitutes every occurrence of the extension text, not only the
				// trailing one.
				if(fileName.endsWith(fileSuffix)) {
					if(!fileName.endsWith(fileNameSuffix + fileSuffix)) {
						fileName = fileName.replace(fileSuffix, (fileNameSuffix + fileSuffix));
					}
				}else {
					// No extension yet: marker then extension are appended without repeating the
					// marker, e.g. Order and OrderPS both give OrderPS.proxy.
					if(!fileName.endsWith(fileNameSuffix)) {
					    fileName = fileName + fileNameSuffix;
					}
					fileName = fileName + fileSuffix;
				}
			}else {
				// No marker configured: only the extension is ensured, e.g. Order with .xsl
				// becomes Order.xsl.
				if(!fileName.endsWith(fileSuffix)) {
					fileName = fileName + fileSuffix;
				}
			}
		}
		
		return fileName;
	}
	
	/**
	 * 得到指定文件后缀的文件名后缀
	 * @param fileSuffix
	 * @return
	 */
	protected String getFileNameSuffix(String fileSuffix) {
		String fileNameSuffix = "";
		
		if(fileSuffix != null) {
			String key = FN_SUFFIX_KEY_PREFIX + fileSuffix;
			// A non-blank property value wins; otherwise fnSuffixMp is used, and a missing entry
			// ends as the empty string, never null.
			fileNameSuffix = FndPropertiesHelper.getPropertyValue(key);
			if(fileNameSuffix == null || fileNameSuffix.trim().length() == 0) {
				fileNameSuffix = this.fnSuffixMp.get(fileSuffix);
			}
		}
		
		if(fileNameSuffix == null) {
			fileNameSuffix = "";
		}
		
		return fileNameSuffix;
	}
	
	/**
	 * 根据文件后缀得到在包中的存放路径
	 * @param fileSuffix
	 * @return
	 */
	protected String getFileSpecifyDir(String fileSuffix) {
		String dir = null;
		
		// A blank suffix is mapped to N/A so the property key stays well formed; N/A has no table
		// entry, so it falls to the default folder.
		if(fileSuffix == null || fileSuffix.trim().length() == 0) {
			fileSuffix = "N/A";
		}
		
		String key = DIR_KEY_PREFIX + fileSuffix;
		
		// Lookup order: suffix property, dftDirMp entry, SVC_GEN_OSB_DIR_DFT property, then the
		// dft entry of dftDirMp, which holds Resources.
		dir = FndPropertiesHelper.getPropertyValue(key);
		
		if(dir == null || dir.trim().length() == 0) {
			dir = this.dftDirMp.get(fileSuffix);
		}
		if(dir == null || dir.trim().length() == 0) {
			dir = FndPropertiesHelper.getPropertyValue(DIR_KEY_DFT);
			if(dir == null || dir.trim().length() == 0) {
				dir = this.dftDirMp.get("dft");
			}
		}
		
		return dir;
	}
	
	/**
	 * 根据 SVC_GEN_ID 加载 SVC_GEN_CFG_PARAM 配置参数
	 * @param svcGenId
	 * @return
	 */
	protected OsbTmplCntBean loadSvcGenTmplCfgParams(String svcGenId) {
		// Exceptions are only printed, so callers always get a bean; when no row matches or the
		// query fails its fields keep their defaults, which looks the same as a row with null
		// columns.
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		OsbTmplCntBean ocb = new OsbTmplCntBean();
		
		try {
			
			conn = DSUtils.getDSGCDBConnect();
			// The statement chosen by index 1 takes svcGenId as its only bound parameter.
			ps = OsbSVCTemplDBUtils.getSQLPreparedStatement(conn, 1);
			
			ps.setString(1, svcGenId);
			
			rs = ps.executeQuery();
			
			// Only the first row is read.
			if(rs.next()) {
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
				ocb.setProvider(rs.getString("provider"));
				
				ocb.setTextAttr1(rs.getString("TEXT_ATTRIBUTE1"));
				ocb.setTextAttr2(rs.getString("TEXT_ATTRIBUTE2"));
				ocb.setTextAttr3(rs.getString("TEXT_ATTRIBUTE3"));
				ocb.setPsName1(rs.getString("PROXY_SERV_NAME1"));
				ocb.setPsUri1(rs.getString("PROXY_SERV_URI1"));
				ocb.setServName(rs.getString("SERV_CODE_NAME"));
				ocb.setSaCode(rs.getString("SA_CODE"));
				
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Closed in reverse order of opening, whether or not the query succeeded.
			DSUtils.close(rs);
			DSUtils.close(ps);
			DSUtils.close(conn);
		}
		
		return ocb;
		
	}
	
	/**
	 * 解析文件依赖关系
	 * @param resolvedList
	 * @param fileRelativePath
	 * @param fileContent
	 */
	public void resolveFileDependenciesFiles(List<String> resolvedList,String fileRelativePath,String fileContent) {
		
		// A null list is replaced by a local one that the caller never sees, so results are
		// visible only when a list is passed in.
		if(resolvedList == null) {
			resolvedList = new ArrayList<String>();
		}
		
		// Any parse or lookup failure is printed and swallowed, keeping whatever entries were
		// added before it.
		try {
			String fileSuffix = null;
			// The suffix starts at the last dot in the whole path, so a dot in a directory or base
			// name, as in "P/S/A.v1.wsdl", still yields ".wsdl".
			int suffixSubIdex = fileRelativePath.lastIndexOf(".");
			// Without a dot, fileSuffix stays null, no branch matches and nothing is added.
			if(suffixSubIdex != -1) {
				fileSuffix = fileRelativePath.substring(suffixSubIdex);
			}
			// Parsed up front for all branches, though the WSDL branch works on the raw text.
			Document fileDoc = DomXmlUtils.parseToXML(fileContent);
			
			// Suffix comparison here is case-insensitive, unlike in generateServIBUriList.
			if(this.FILE_SUFFIX_BIX.equalsIgnoreCase(fileSuffix)) {
				//解析 WSDL 路径 
				String wsdlFileRelative = this.getNodeValue(fileDoc, XPATH_BS_WSDL);
				if(wsdlFileRelative != null && wsdlFileRelative.length() > 0) {
					// ref values carry no extension, so it is appended, e.g. P/S/Resources/A
					// becomes P/S/Resources/A.wsdl.
					wsdlFileRelative = wsdlFileRelative + FILE_SUFFIX_WSDL;
					// The contains check keeps the list free of duplicates, including entries
					// present before this call.
					if(!resolvedList.contains(wsdlFileRelative)) {
						resolvedList.add(wsdlFileRelative);
					}
				}
				//解析 SA 路径 
				String saRelative = this.getNodeValue(fileDoc, XPATH_BS_SA);
				if(saRelative != null && saRelative.length() > 0) {
					saRelative = saRelative + FILE_SUFFIX_SA;
					if(!resolvedList.contains(saRelative)) {
						resolvedList.add(saRelative);
					}
				}
				
			} else if(this.FILE_SUFFIX_WSDL.equalsIgnoreCase(fileSuffix)) {
				//解析 XSD 路径 
				List<String> xsdFiles = WsdlParserUtils.getWSDLImportXsdList(fileContent);
				
				Iterator<String> xsdIters = xsdFiles.iterator();
				
				// XSD locations inside a WSDL are relative to the WSDL's folder, e.g. WSDL
				// P/S/Resources/A.wsdl importing ../xsd/B.xsd gives P/S/Resources/../xsd/B.xsd
				// before normalising.
				String wsdlDir = fileRelativePath.substring(0, fileRelativePath.lastIndexOf("/"));
				while(xsdIters.hasNext()) {
					String xsdRelativeWsdlLocName = xsdIters.next();
					String xsdRelativePathName = wsdlDir + "/" + xsdRelativeWsdlLocName;
					// The duplicate check runs on the form returned by
					// DFileUtils.removeDDPathInFilePath, not on the joined path.
					xsdRelativePathName = DFileUtils.removeDDPathInFilePath(xsdRelativePathName);
					if(!resolvedList.contains(xsdRelativePathName)) {
						resolvedList.add(xsdRelativePathName);
					}
				}
				
			}else if(this.FILE_SUFFIX_PIPELINE.equalsIgnoreCase(fileSuffix)) {
				
				//解析 WSDL 路径 
				String wsdlFileRelative = this.getNodeValue(fileDoc, XPATH_PL_WSDL);
				if(wsdlFileRelative != null && wsdlFileRelative.length() > 0) {
					wsdlFileRelative = wsdlFileRelative + FILE_SUFFIX_WSDL;
					if(!resolvedList.contains(wsdlFileRelative)) {
						resolvedList.add(wsdlFileRelative);
					}
				}
				//解析 WADL 路径
				String wadlFileRelative = this.getNodeValue(fileDoc, XPATH_PL_WADL);
				if(wadlFileRelative != null && wadlFileRelative.length() > 0) {
					wadlFileRelative = wadlFileRelative + FILE_SUFFIX_WADL;
					if(!resolvedList.contains(wadlFileRelative)) {
						resolvedList.add(wadlFileRelative);
					}
				}
				
				//解析 SERVICE 
				String serviceXpath = "//*[local-name()='service']";
				// local-name() matches service elements in any namespace and at any depth, so
				// references from every stage of the pipeline are collected, not only the route
				// node.
				List<Node> scNodeList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, serviceXpath);
				if(scNodeList != null) {
					Iterator<Node> scIters = scNodeList.iterator();
					while(scIters.hasNext()) {
						Node scNode = scIters.next();
						
						// xsi:type tells what kind of reference this is and needs nsMp for the xsi
						// prefix; the unprefixed @ref below needs no namespaces.
						XPath refTypeXpath = scNode.createXPath("@xsi:type");
						refTypeXpath.setNamespaceURIs(nsMp);
						Node typeNode = refTypeXpath.selectSingleNode(scNode);
						String serviceType = null;
						if(typeNode != null) {
							serviceType = typeNode.getText();
						}
						
						XPath refXpath = scNode.createXPath("@ref");
						Node refNode = refXpath.selectSingleNode(scNode);
						if(refNode != null) {
							String refName = refNode.getText();
							// An unknown or missing type leaves the ref without an extension.
							refName = this.getFileNameWithSuffixByRefType(refName, serviceType);
							if(!resolvedList.contains(refName)) {
								resolvedList.add(refName);
							}
						}
						
					}
				}
				//解析 resource
				String resoureXpath = "//*[local-name()='resource']";
				// For resource elements the type comes from the parent element's local name rather
				// than xsi:type, e.g. a parent named xqueryTransform adds .xqy.
				List<Node> resoureList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, resoureXpath);
				if(resoureList != null) {
					Iterator<Node> resIters = resoureList.iterator();
					while(resIters.hasNext()) {
						Node resNode = resIters.next();
						
						//父节点的名称作为引用类型
						Element parEel = resNode.getParent();
						// getQName().getName() is the local name without its prefix.
						String refType = parEel.getQName().getName();
						
						XPath refXpath = resNode.createXPath("@ref");
						Node refNode = refXpath.selectSingleNode(resNode);
						if(refNode != null) {
							String refName = refNode.getText();
							refName = this.getFileNameWithSuffixByRefType(refName, refType);
							if(!resolvedList.contains(refName)) {
								resolvedList.add(refName);
							}
						}
						
					}
				}
			}else if(this.FILE_SUFFIX_PROXY.equalsIgnoreCase(fileSuffix)) {
				//解析 WSDL 路径 
				String wsdlFileRelative = this.getNodeValue(fileDoc, XPATH_PS_WSDL);
				if(wsdlFileRelative != null && wsdlFileRelative.length() > 0) {
					wsdlFileRelative = wsdlFileRelative + this.FILE_SUFFIX_WSDL;
					if(!resolvedList.contains(wsdlFileRelative)) {
						resolvedList.add(wsdlFileRelative);
					}
				}
				//解析 WADL 路径 
				String wadlFileRelative = this.getNodeValue(fileDoc, XPATH_PS_WADL);
				if(wadlFileRelative != null && wadlFileRelative.length() > 0) {
					wadlFileRelative = wadlFileRelative + this.FILE_SUFFIX_WADL;
					if(!resolvedList.contains(wadlFileRelative)) {
						resolvedList.add(wadlFileRelative);
					}
				}
				
				//解析 service reference 
				String serviceXpath = "//*[local-name()='invoke']";
				// Proxy references come from invoke elements in any namespace, with the same
				// xsi:type rule as pipeline services.
				List<Node> ivNodeList = DomXmlUtils.selectNodeListByXpath(fileDoc, nsMp, serviceXpath);
				if(ivNodeList != null) {
					Iterator<Node> ivIters = ivNodeList.iterator();
					while(ivIters.hasNext()) {
						Node ivNode = ivIters.next();
						
						XPath refTypeXpath = ivNode.createXPath("@xsi:type");
						refTypeXpath.setNamespaceURIs(nsMp);
						Node typeNode = refTypeXpath.selectSingleNode(ivNode);
						String serviceType = null;
						if(typeNode != null) {
							serviceType = typeNode.getText();
						}
						
						XPath refXpath = ivNode.createXPath("@ref");
						Node refNode = refXpath.selectSingleNode(ivNode);
						if(refNode != null) {
							String refName = refNode.getText();
							refName = this.getFileNameWithSuffixByRefType(refName, serviceType);
							if(!resolvedList.contains(refName)) {
								resolvedList.add(refName);
							}
						}
						
					}
				}
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据 refType 为 ref 增加对应的文件后缀
	 * @param ref
	 * @param refType
	 * @return
	 */
	private String getFileNameWithSuffixByRefType(String ref,String refType) {
		// Checks run in this order and use substring matching, so the prefix on the type does not
		// matter. Example: ref P/S/BusinessServices/OrderBS with type ref:BusinessServiceRef gives
		// P/S/BusinessServices/OrderBS.bix.
		if(refType != null && refType.contains("BusinessServiceRef")) {
			return ref + FILE_SUFFIX_BIX;
		}else if(refType != null && refType.contains("ProxyRef")) {
			return ref + FILE_SUFFIX_PROXY;
		}else if(refType != null && refType.contains("PipelineRef")) {
			return ref + FILE_SUFFIX_PIPELINE;
		}else if(refType != null && refType.contains("xsltTransform")) {
			return ref + FILE_SUFFIX_XSL;
		}else if(refType != null && refType.contains("xqueryTransform")) {
			return ref + FILE_SUFFIX_XQY;
		}
		
		// No match, including a null type, returns ref unchanged.
		return ref;
	}
	
	/**
	 * 根据服务代码文件生成 customization 内容
	 */
	@Override
	public RtnMsgBean generateCustomization(String sgObjCode) {
		// Failures are reported in the returned bean, with the stack detail as the message, rather
		// than thrown.
		RtnMsgBean rmb = new RtnMsgBean();
		try {
			// Works on the stored code files for the service code, not on files held in memory by
			// this template.
			List<CodeFileBean> generatedFileList = this.queryServCodeFiles(sgObjCode);
			String custCnt = this.generateCustomizationsCnt(generatedFileList);
			
			rmb.setRtnCodeSuccess();
			rmb.setRtnMsg("执行成功！");
			rmb.setRtnValue1(custCnt);
		}catch(Exception e) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}
		return rmb;
		
	}
	
	/**
	 * One customization is built per business-service file with a non-empty endpoint URI and the
	 * pieces are wrapped in a Customizations root; with no such files the result is an empty root
	 * element.
	 */
	private String generateCustomizationsCnt(List<CodeFileBean> generatedFileList) throws Exception{
		String custCnt = "";
		
		if(generatedFileList != null && generatedFileList.size() > 0) {
			Iterator<CodeFileBean> iters = generatedFileList.iterator();
			while(iters.hasNext()) {
				CodeFileBean cfb = iters.next();
				// Only .bix files, matched case-insensitively, contribute, and the URI currently
				// in each file is what gets written.
				if(this.FILE_SUFFIX_BIX.equalsIgnoreCase(cfb.getFileSuffix())) {
					Document doc = DomXmlUtils.parseToXML(cfb.getFileContent());
					String bsUri = getNodeValue(doc,this.XPATH_BS_ED_URI);
					custCnt +=  getBSCustomizations(cfb.getFileNamePath(),bsUri);
				}
			}
		}
		
		// The root declares the cus, xsi and xt prefixes used by the fragments; xs is declared
		// locally on each value element.
		String xmlRoot = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"  
				+ "<cus:Customizations xmlns:cus=\"http://www.bea.com/wli/config/customizations\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xt=\"http://www.bea.com/wli/config/xmltypes\">";
		custCnt = xmlRoot + custCnt + "</cus:Customizations>";
		
		return custCnt;	
	}
	
	/**
	 * 生成 BS 的 Service URI customization 片段
	 * @param bsFilePath
	 * @param bsUri
	 * @return
	 */
	private String getBSCustomizations(String bsFilePath,String bsUri) throws Exception {
		String res = "";
		// The owner path is the file path up to its last dot. Customization owners are identified
		// without the extension.
		String bsFilePathNoSuffix = bsFilePath.substring(0,bsFilePath.lastIndexOf("."));
		// An empty path or URI returns the empty string, so that file adds nothing to the
		// document.
		if(bsFilePath != null && bsFilePath.length() > 0 && bsUri != null && bsUri.length() > 0) {
			// With envValueType Service URI and location 0, the replace action targets the
			// endpoint URI at index 0 of the owner given by type BusinessService and the path
			// without extension.
			res +="\n" 
					+"    <cus:customization xsi:type=\"cus:EnvValueActionsCustomizationType\">\n"
	                +"        <cus:description/>\n"
	                +"        <cus:owners>\n"
	                +"            <xt:owner>\n"
	                +"                <xt:type>" + CUST_OWNER_TYPE_BS + "</xt:type>\n"
	                +"                <xt:path>" + bsFilePathNoSuffix + "</xt:path>\n"
	                +"            </xt:owner>\n"
	                +"        </cus:owners>\n"
	                +"        <cus:actions>\n"
	                +"            <xt:replace>\n"
	                +"                <xt:envValueType>" + CUST_REPLACE_TYPE_URI + "</xt:envValueType>\n"
	                +"                <xt:location>0</xt:location>\n"
	                +"                <xt:value xsi:type=\"xs:string\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" + bsUri + "</xt:value>\n"
	                +"            </xt:replace>\n"
	                +"        </cus:actions>\n"
	                +"    </cus:customization>\n";
		}
		return res;
	}
	
	/**
	 * 获取 BS/BG/PS/PL/TS 的替换值 
	 * @param custDoc
	 * @param fileRelativePathNoSuffix
	 * @param fileType
	 * @param replaceName
	 * @return
	 */
	public String getCustomizationReplaceValue(Document custDoc,String fileRelativePathNoSuffix,String fileType,String replaceName) {
		// Selects the customization whose owner has both the given path and type, then the replace
		// action of the given envValueType. Example: path P/S/BusinessServices/OrderBS, type
		// BusinessService and replaceName Service URI read back the value written by
		// getBSCustomizations.
		String xpathStr = "/cus:Customizations/cus:customization[cus:owners/xt:owner[xt:path = '" + fileRelativePathNoSuffix + "'" + " and xt:type = '" + fileType + "']]/cus:actions/xt:replace[xt:envValueType='" + replaceName + "']/xt:value";
		return this.getNodeValue(custDoc, xpathStr);
	}
	
	/**
	 * Adds entries only for http proxies: a SOAP proxy adds one entry per WSDL operation, any
	 * other proxy a single REST entry.
	 */
	protected void resolveServIBUriFromProxy(String proxyCnt,Map<String,String> filePathMap,List<ServUriBean> res) throws Exception {
		Document proxyDoc = DomXmlUtils.parseToXML(proxyCnt);
		
		//先判断是是否 http
		String transType = getNodeValue(proxyDoc,this.XPATH_PS_ED_PROVIDER_ID);
		if(transType != null && "http".equals(transType)) {
			// Read before the SOAP check because both branches use it.
			String ibUri = getNodeValue(proxyDoc,this.XPATH_PS_ED_URI);
			
			//通过 /ser:proxyServiceEntry/ser:coreEntry/ser:binding/@type 判断是否为 SOAP 或 REST
			String isSoap = getNodeValue(proxyDoc,this.XPATH_PS_BINGING_TYPE);
			if(isSoap != null && "SOAP".equals(isSoap)){
				//从 Proxy 读取 WSDL 路径
				String wsdlRef = getNodeValue(proxyDoc,this.XPATH_PS_WSDL) + FILE_SUFFIX_WSDL;
				
				//根据 filePathMap 和相对路径得到 WSDL绝对路径
				String refWsdlFilePath = filePathMap.get(wsdlRef);
				
				// If the WSDL is not among the written files, this SOAP proxy contributes nothing.
				if(refWsdlFilePath != null) {
					File wsdlFile = new File(refWsdlFilePath);
					Set<String> operSet = new HashSet<String>();
					//从 PS 读取 wsdl binding 地址 
					String bindName = getNodeValue(proxyDoc,this.XPATH_PS_BINDING_NAME);
					// The binding name is preferred. Only when no binding name is set is the
					// binding looked up through the port.
					if(bindName != null && bindName.trim().length() > 0) {
						// A binding name takes precedence; the port is consulted only when it is
						// blank. The WSDL is parsed from its temporary copy through a file URL.
						operSet = WsdlParserUtils.getSoapOperationsByBinding(wsdlFile.toURI().toURL(), bindName.trim());
					}else {
						//通过 PORT 来解析 BINDING
						String portType = getNodeValue(proxyDoc,this.XPATH_PS_PORT_NAME);
						// portType holds the value read with XPATH_PS_PORT_NAME.
						if(portType != null && portType.trim().length() > 0) {
							operSet = WsdlParserUtils.getSoapOperationsByPort(wsdlFile.toURI().toURL(), portType.trim());
						}
					}
					
					// operSet is a set, so each operation name gives exactly one entry; an empty
					// set adds nothing.
					if(operSet != null && !operSet.isEmpty()) {
						for(String oper : operSet) {
							ServUriBean sub = new ServUriBean();
							sub.setTransportType("http");
							sub.setIbUri(ibUri);
							sub.setUriType("SOAP");
							// SOAP entries always carry POST.
							sub.setHttpMethod("POST");
							sub.setSoapOper(oper);
							
							res.add(sub);
						}
					}
				}
			}else {
				
				// This entry has no http method or SOAP operation set.
				ServUriBean sub = new ServUriBean();
				sub.setTransportType("http");
				sub.setIbUri(ibUri);
				sub.setUriType("REST");
				
				res.add(sub);
			}
		}
	}
	
	//eg. 将 HEADERS 转换为 <tcon:header value=\"expression\" name=\"content-type\"><scon:xqueryText>$body/hah</scon:xqueryText></tcon:header>
		protected String generateTransportHeaderXML( Document plDoc,Map<String,String> headers) {
			String heaerXmlStr = "";
			// Prefixes are taken from the document's own declarations for the transform and stages
			// namespaces, so the fragment can be spliced into that file's text.
			String headerNodeNsPrefix = DomXmlUtils.getDeclaredNSPrefix(plDoc,nsMp.get("tcon"));
			String xtNodeNsPrefix = DomXmlUtils.getDeclaredNSPrefix(plDoc,nsMp.get("scon"));
			
			if(headers != null && headers.size() > 0) {
				// Headers are emitted in the map's iteration order.
				Iterator<String> headerKeyIters = headers.keySet().iterator();
				while(headerKeyIters.hasNext()) {
					String keyName = headerKeyIters.next();
					String tmpHeader = "\n" 
							+ "                                <" + headerNodeNsPrefix + ":header value=\"expression\" name=\"" + keyName + "\">";
					
					// A value starting with $ is an XQuery expression copied verbatim; anything
					// else is quoted as a string literal, e.g. $body/x stays as is and text/xml
					// becomes 'text/xml'.
					if(headers.get(keyName) != null && headers.get(keyName).startsWith("$")) {
						//赋值表达式
						tmpHeader += "\n"
							+ "                                    <" + xtNodeNsPrefix + ":xqueryText>" + headers.get(keyName) + "</" + xtNodeNsPrefix + ":xqueryText>";
					}else {
						//字符串常量
						tmpHeader += "\n"
								+ "                                    <" + xtNodeNsPrefix + ":xqueryText>" + "'" + headers.get(keyName) + "'" + "</" + xtNodeNsPrefix + ":xqueryText>";
					}
					
					tmpHeader += "\n"
							+ "                                </" + headerNodeNsPrefix + ":header>";
					
					heaerXmlStr += tmpHeader;
				}
			}
			
			return heaerXmlStr;
		}
		
		protected void setTransportHeaderValue(Document doc,String headerName,String headerValue) {
			// Targets an existing header element by name, e.g. trackId gives the header path with
			// [@name='trackId']/scon:xqueryText appended.
			String xpath = this.XPATH_PL_TRANS_HEADER + "[@name='" + headerName + "']/scon:xqueryText";
			
			// Same rule as generateTransportHeaderXML: values starting with $ are expressions, all
			// others are quoted.
			if(headerValue != null && headerValue.startsWith("$")) {
				this.setNodeValue(doc, xpath, headerValue);
			}else {
				this.setNodeValue(doc, xpath, "'" + headerValue + "'");
			}
		}
		
		@Override
		public String getRootWSDLFilePath(String ibUri) throws Exception {
			// Uses the service code held in tcb, so the files are the stored ones for this
			// template's service.
			List<CodeFileBean> codeFiles = this.queryServCodeFiles(this.tcb.getSgObjCode());
			
			String wsdlRef = this.getWSDLRefByURIInPS(codeFiles,ibUri);
			
			if(wsdlRef != null) {
				// Separators in the ref are converted for the local file system before the
				// extension is added.
				String wsdlFilePath = DFileUtils.replaceFileSeparator(wsdlRef) + FILE_SUFFIX_WSDL;
				// Every code file, not only the WSDL, is written to the temporary directory, and
				// the path is resolved inside that directory.
				String tmpDir = this.writeCodeFileToTmpDirRtnDir(codeFiles);
				File realFile = new File(tmpDir,wsdlFilePath);
				return realFile.getAbsolutePath();
			}else {
				return null;
			}
		}
		
		
		/**
		 * 根据指定的 ibUri 路径在 PS 中找到对应的 wsdl 路径
		 * @param cfList
		 * @param proxyUri
		 * @return
		 */
		protected String getWSDLRefByURIInPS(List<CodeFileBean> cfList,String proxyUri) {
			String res = null;
			// A null URI returns null without parsing any file.
			if(proxyUri != null) {
				// Every .proxy file is examined until one whose URI matches is found.
				for(CodeFileBean f : cfList) {
					if(this.FILE_SUFFIX_PROXY.equals(f.getFileSuffix())) {
						Document psDoc = DomXmlUtils.parseToXML(f.getFileContent());
						// Exact string comparison against the proxy's endpoint value; the first
						// matching proxy wins.
						if(proxyUri.equals(getNodeValue(psDoc,this.XPATH_PS_ED_URI))) {
							// Returned without extension, as stored in the proxy.
							res = getNodeValue(psDoc, this.XPATH_PS_WSDL);
							break;
						}
					}
				}
			}
			
			return res;
		}
		
		/**
		 * 将 TmplCnt 转换成 OsbTmplCntBean
		 * @param tcb
		 * @param ocb
		 */
		protected void covertTcbToOcb(TmplCntBean tcb,OsbTmplCntBean ocb) {
			// Null on either side makes this a no-op. Some fields map between different names:
			// servNameCode to servName, projDir to projName, servDir to subProjName.
			if(tcb != null && ocb != null) {
				ocb.setDeveId(tcb.getDeveId());
				ocb.setSgObjCode(tcb.getSgObjCode());
				ocb.setTmplCodeFlag(tcb.getTmplCodeFlag());
				
				ocb.setServName(tcb.getServNameCode()); //服务名称
				ocb.setProjName(tcb.getProjDir()); //OSB 包名
				ocb.setSubProjName(tcb.getServDir()); //OSB 子项目名
				// textAttr1 to textAttr3 fill both the WSDL URI and credential fields and, further
				// down, the generic text attributes.
				ocb.setWsdlUri(tcb.getTextAttr1()); //WSDL URI
				ocb.setWsdlUriUserName(tcb.getTextAttr2()); //WSDL username
				ocb.setWsdlUriPasswd(tcb.getTextAttr3()); //WSDL passwd
				ocb.setWsdlFileName(tcb.getWsdlName()); //WSDL 文件名
				ocb.setPortName(tcb.getSltPort()); //选择的PORT
				
				ocb.setBsName(tcb.getBsName()); //业务服务名称
				ocb.setBsUri(tcb.getBsURI()); //业务服务路径
				
				ocb.setUname(tcb.getBsUserName()); //业务服务用户名
				ocb.setPasswd(tcb.getBsPasswd()); //业务服务密码
				
				ocb.setPlName(tcb.getPlName()); //Pipleine 名称
				
				ocb.setPsName(tcb.getPsName()); //代理服务名称
				ocb.setPsUri(tcb.getPsUri()); //代理服务访问路径
				
				ocb.setProvider(tcb.getProvider());
				
				ocb.setTextAttr1(tcb.getTextAttr1()); 
				ocb.setTextAttr2(tcb.getTextAttr2()); 
				ocb.setTextAttr3(tcb.getTextAttr3()); 
				ocb.setPsName1(tcb.getPsName1()); 
				ocb.setPsUri1(tcb.getPsUri1()); 
				
			}
		}
		
		/**
		 * 补充 TRACK ID HEADERS
		 * @param obMap
		 * @return
		 */
		protected Map<String,String> addTrackIdInOBHeaders(Map<String,String> obMap){
			// A null map is replaced, so callers must use the returned map.
			if(obMap == null) {
				obMap = new HashMap<String,String>();
			}
			
			// An existing trackId entry is kept; otherwise it is set to $messageID, which
			// generateTransportHeaderXML copies unquoted because it starts with $.
			if(!obMap.containsKey("trackId")) {
				obMap.put("trackId", "$messageID");
			}
			
			return obMap;
		}
}
