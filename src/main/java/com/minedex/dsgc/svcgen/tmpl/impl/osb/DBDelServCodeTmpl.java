/*
 * Generates the set of service-bus artifacts for a database delete service and appends each one as
 * a CodeFileBean to the caller's list. The artifacts are input and output XSDs, a JCA adapter
 * WSDL, an OR mapping, a JCA file, a concrete WSDL, a proxy WSDL, a business service and a
 * pipeline, plus optional SOAP and REST proxies. generateCode computes the shared names
 * (adapterName, portTypeName, bindName) into fields first and then calls the generators in a fixed
 * order, feeding each one's returned name or path into the next. generateJCAWsdlFile captures the
 * template's old target and XSD namespaces into fields, and the later text and DOM rewrites depend
 * on them. Any exception is logged and recorded in the returned RtnMsgBean instead of being
 * thrown.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.wsdl.WSDLDocument;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The fields tcb, xsdNs, itfNs and masterTblName used throughout are not declared here, so they
 * come from DBServCodeTmpl.
 */
public class DBDelServCodeTmpl extends DBServCodeTmpl {

	public DBDelServCodeTmpl(TmplCntBean tcb) {
		// Passes the fixed key "OSB_DB_TMPL" and the bean to the superclass; the bean supplies the
		// service code, directories, URIs and provider read by every generator below.
		super("OSB_DB_TMPL", tcb);
	}

	/**
	 * Template resources, each loaded through getTmplFileContent and then edited by DOM or by
	 * plain string replacement.
	 */
	private static final String TMPL_ROOT = "tmplfiles/dbdel/";
	private static final String TMPL_FILE_BS = TMPL_ROOT + "tmpl_db_delete_bs.xml";
	private static final String TMPL_FILE_PL = TMPL_ROOT + "tmpl_db_delete_pl.xml";
	private static final String TMPL_FILE_PS_REST = TMPL_ROOT + "tmpl_db_delete_ps_rest.xml";
	private static final String TMPL_FILE_PS_SOAP = TMPL_ROOT + "tmpl_db_delete_ps_soap.xml";
	private static final String TMPL_FILE_JCA = TMPL_ROOT + "tmpl_db_delete_jca.xml";
	private static final String TMPL_FILE_CONCRETE_WSDL = TMPL_ROOT + "tmpl_db_delete_concrete_wsdl.xml";
	private static final String TMPL_FILE_WSDL = TMPL_ROOT + "tmpl_db_delete_wsdl.xml";
	private static final String TMPL_FILE_WADL = TMPL_ROOT + "tmpl_db_delete_wadl.xml";
	private static final String TMPL_FILE_OUT_XSD = TMPL_ROOT + "tmpl_db_delete_out_xsd.xml";
	private static final String TMPL_FILE_PS_WSDL = TMPL_ROOT + "tmpl_db_delete_ps_wsdl.xml";

	/**
	 * Per-run state that generateCode overwrites on each call before any generator reads it.
	 */
	private String adapterName = null;
	private String portTypeName = null;
	private String dbOper = null;
	private String sqlCode = null;
	private String bindName = null;
	/**
	 * Both stay null until generateJCAWsdlFile reads them from the WSDL template; the concrete
	 * WSDL, PS WSDL, pipeline and WADL steps need them set, so that step must run first.
	 */
	private String oldTargetNs = null;
	private String oldXsdNs = null;

	/*
	 * 入口方法
	 * 
	 */
	@Override
	public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode,
			Map<String, Object> paramMap) {
		// Starts as success; each failed check or a caught exception switches it to error, and the
		// bean is returned rather than thrown.
		RtnMsgBean rmb = RtnMsgBean.initSuccess();
		try {
			// 检查
			if (sgObjCode == null || sgObjCode.trim().length() <= 0) {
				rmb.error("sgObjCode is null!");
				return rmb;
			}
			// 检查服务名称必须存在，落地同步链接信息必须存在
			if (tcb.getServNameCode() == null) {
				rmb.error("接口名称不能为空!");
				return rmb;
			}

			dbOper = tcb.getTextAttr2();
			sqlCode = tcb.getTextAttr3(); // 自定义SQL内容
			// Derived names, e.g. an adapter name "DelOrder" gives port type "DelOrder_ptt" and
			// binding "DelOrder_ptt-binding".
			adapterName = getAdapterName();
			portTypeName = adapterName + "_ptt";
			bindName = portTypeName + "-binding";

			// The checks run before any file is generated, so a failure here adds nothing to the
			// list.
			if (tcb.getTextAttr1() == null || tcb.getTextAttr2() == null) {
				rmb.error("sap 连接信息不能为空!");
				return rmb;
			}
			// Both XSD steps return bare file names, not paths, because the WSDL, proxy WSDL and
			// WADL reference them by name.
			String xsdFileName = generateXSDFile(generatedFileList);// xsd
			String outXsdFileName = generateOutputXSDFile(generatedFileList);// out xsd
			String wsdlFileName = adapterName + ".wsdl";

			// Its returned path is discarded; the call is needed for the file and for setting
			// oldTargetNs and oldXsdNs.
			generateJCAWsdlFile(generatedFileList, xsdFileName, wsdlFileName);
			String mappingFileName = generateMappingFile(generatedFileList);
			String jcaFilePath = generateJcaFile(generatedFileList, wsdlFileName, mappingFileName);
			String concreteWsdlFilePath = generateConcreteWsdlFile(generatedFileList, wsdlFileName);

			String psWsdlFilePath = generatePSWsdlFile(generatedFileList, xsdFileName, outXsdFileName);
			String bsName = getFileFullName(tcb.getServNameCode(), ".bix");
			// Keeps the text before the first '.', e.g. "p/s/DelOrder-concrete.wsdl" becomes
			// "p/s/DelOrder-concrete"; references between artifacts are written this way.
			String concreteWsdlPathNoSuffix = concreteWsdlFilePath.substring(0,
					concreteWsdlFilePath.indexOf("."));
			String bsFilePath = generateBSFile(generatedFileList, bsName, concreteWsdlPathNoSuffix, jcaFilePath,
					mappingFileName);
			String bsNameNoSuffix = bsName.substring(0, bsName.indexOf("."));
			String bsFilePathNoSuffix = bsFilePath.substring(0, bsFilePath.indexOf("."));
			String psWsdlFilePathNoSuffix = psWsdlFilePath.substring(0, psWsdlFilePath.indexOf("."));
			// The pipeline needs both the business service's bare name (route node name) and its
			// suffix-less path (route target).
			String plFilePath = generatePLFiles(generatedFileList, bsNameNoSuffix, bsFilePathNoSuffix,
					psWsdlFilePathNoSuffix);
			String plFilePathNoSuffix = plFilePath.substring(0, plFilePath.indexOf("."));
			// 生成ps
			if (tcb.getPsUri() != null && tcb.getPsUri().length() > 0) {
				generateSoapPSFiles(generatedFileList, plFilePathNoSuffix, psWsdlFilePathNoSuffix);
			}
			if (tcb.getPsUri1() != null && tcb.getPsUri1().length() > 0) {
				// E.g. service code "DelOrder" gives "DelOrderRestPS", used for the WADL title and
				// the REST proxy file name.
				String restPsName = tcb.getServNameCode() + "RestPS";
				String wadlFilePath = generateWADLFIle(generatedFileList, restPsName, xsdFileName,
						outXsdFileName);
				String wadlFilePathNoSuffix = wadlFilePath.substring(0, wadlFilePath.indexOf("."));
				generateRestPSFile(generatedFileList, restPsName, psWsdlFilePathNoSuffix, plFilePathNoSuffix,
						wadlFilePathNoSuffix);
			}

		} catch (Exception e) {
			// Files appended before the failure remain in generatedFileList.
			rmb.error(e);
			DSGCLogger.error("DSGC_SVCGEN", e, "rfc generate failed!");
		}
		return rmb;
	}

	/**
	 * 生成XSD文件
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	private String generateXSDFile(List<CodeFileBean> generatedFileList) throws Exception {
		// 生成输入XSD
		String xsdFileCnt = buildXSD(this.xsdNs);
		// E.g. "DelOrder_table.xsd"; the bean gets the full relative path while only the name is
		// returned.
		String xsdFileName = adapterName + "_table" + ".xsd";
		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(xsdFileCnt);
		cfb.setFileSuffix(".xsd");
		String xsdFilePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), xsdFileName, ".xsd");
		cfb.setFileNamePath(xsdFilePath);
		generatedFileList.add(cfb);
		return xsdFileName;
	}

	/**
	 * 生成XSD文件
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	private String generateOutputXSDFile(List<CodeFileBean> generatedFileList) throws Exception {
		// 生成输出XSD
		String tmplFile = getTmplFileContent(TMPL_FILE_OUT_XSD);
		Document xsdDoc = DomXmlUtils.parseToXML(tmplFile);
		// Reads the root's targetNamespace through XPath, then replaces it textually in the raw
		// template, so every occurrence, including namespace declarations, becomes xsdNs.
		String targetNs = getNodeValue(xsdDoc, "/*[1]/@targetNamespace");
		tmplFile = tmplFile.replace(targetNs, xsdNs);
		// E.g. "DelOrder_out.xsd".
		String xsdFileName = adapterName + "_out" + ".xsd";

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(tmplFile);
		cfb.setFileSuffix(".xsd");
		String xsdFilePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), xsdFileName, ".xsd");
		cfb.setFileNamePath(xsdFilePath);
		generatedFileList.add(cfb);
		return xsdFileName;
	}

	/**
	 * 生成JCA的WSDL
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	public String generateJCAWsdlFile(List<CodeFileBean> generatedFileList, String xsdFileName,
			String wsdlFileName) throws Exception {
		String tmplFile = getTmplFileContent(TMPL_FILE_WSDL);
		// Parsed twice: the dom4j Document is edited and serialized, and the WSDLDocument is only
		// read for namespace URIs and the original target namespace.
		Document doc = DomXmlUtils.parseToXML(tmplFile);
		WSDLDocument wd = new WSDLDocument(tmplFile);

		// Prefix map for the XPath expressions below; the WSDL and SOAP URIs are taken from the
		// template itself.
		Map<String, String> wsdlNs = new HashMap<String, String>();
		wsdlNs.put("wsdl", wd.getWSDLNamespaceURI());
		wsdlNs.put("xsd", "http://www.w3.org/2001/XMLSchema");
		wsdlNs.put("plt", "http://schemas.xmlsoap.org/ws/2003/05/partner-link/");
		wsdlNs.put("soap", wd.getSOAPNamespaceURI());

		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@name", adapterName);

		// Read from the unmodified WSDLDocument, so it still holds the template's value after the
		// next line overwrites the attribute in doc.
		oldTargetNs = wd.getDefinitions().getTargetNamespaceURI();
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@targetNamespace", itfNs);

		// Captured before the import namespace is overwritten, for the same reason.
		oldXsdNs = DomXmlUtils.getSingleNodeValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace");
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace", xsdNs);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@schemaLocation", xsdFileName);
		// After the targeted attribute edits, passes the whole tree with each captured old URI and
		// its replacement to replaceNamespace, so other uses of the template namespaces follow
		// itfNs and xsdNs.
		replaceNamespace(doc.getRootElement(), oldTargetNs, itfNs);

		replaceNamespace(doc.getRootElement(), oldXsdNs, xsdNs);

		// E.g. "DelOrder_plt" with role "DelOrder_role".
		String partnerLineTypeName = adapterName + "_plt";
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/plt:partnerLinkType/@name", partnerLineTypeName);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/plt:partnerLinkType/plt:role/@name", adapterName + "_role");
		// The same helper is used below for @element and @message, attributes whose values carry a
		// namespace prefix.
		setNodeVauleReusePrefix(doc, wsdlNs,
				"/wsdl:definitions/plt:partnerLinkType/plt:role/plt:portType/@name",
				portTypeName);

		// 找到输入的消息值
		String oldInputMsg = DomXmlUtils.getSingleNodeValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:input/@message");
		// Drops a prefix so the value can match an unprefixed @name, e.g. "tns:ReqMsg" becomes
		// "ReqMsg"; a value without ':' is kept as is.
		if (oldInputMsg.indexOf(":") != -1)
			oldInputMsg = oldInputMsg.substring(oldInputMsg.indexOf(":") + 1);

		// The same "<java name>Collection" string is built in generatePSWsdlFile and
		// generateWADLFIle, so the element name agrees across all three files.
		String newInputElemnt = covertDBNameToJavaName(masterTblName, true) + "Collection";

		// 设置输入消息中的元素名称
		setNodeVauleReusePrefix(doc, wsdlNs, "/wsdl:definitions/wsdl:message[@name='" + oldInputMsg
				+ "']/wsdl:part/@element", newInputElemnt);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:message[@name='" + oldInputMsg + "']/wsdl:part/@name",
				newInputElemnt);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
				"/wsdl:definitions/wsdl:message[@name='" + oldInputMsg + "']/@name",
				newInputElemnt + "_msg");
		// The port type and its operation input are pointed at the renamed message, e.g.
		// "DelOrder_ptt" and "<element>_msg".
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:portType/@name",
				portTypeName);
		setNodeVauleReusePrefix(doc, wsdlNs,
				"/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:input/@message",
				newInputElemnt + "_msg");

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		cfb.setFileSuffix(".wsdl");
		// wsdlFileName is adapterName + ".wsdl", the same name the JCA file's wsdlLocation and the
		// concrete WSDL's import use.
		String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), wsdlFileName, ".wsdl");
		cfb.setFileNamePath(filePath);
		generatedFileList.add(cfb);
		return filePath;
	}

	/**
	 * 生成MappingFile文件
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	public String generateMappingFile(List<CodeFileBean> generatedFileList) throws Exception {
		// The returned file name, not the path, is written into the JCA file and the business
		// service as MappingsMetaDataURL.
		String mappingFileCnt = buildMapping();
		String fileName = adapterName + "-or-mappings" + ".xml";
		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(mappingFileCnt);
		cfb.setFileSuffix(".xml");
		String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), fileName, ".xml");
		cfb.setFileNamePath(filePath);
		generatedFileList.add(cfb);
		return fileName;
	}

	/**
	 * 生成JcaFile文件
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	public String generateJcaFile(List<CodeFileBean> generatedFileList, String jcaWsdlFileName,
			String mappingFileName) throws Exception {
		String tmplFile = getTmplFileContent(TMPL_FILE_JCA);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		String jcaFileName = adapterName + "_db" + ".jca";

		Map<String, String> jcaNs = new HashMap<String, String>();
		// The single prefix used by every XPath in this method.
		jcaNs.put("jca", "http://platform.integration.oracle/blocks/adapter/fw/metadata");

		DomXmlUtils.setNodeTxtValue(doc, jcaNs, "/jca:adapter-config/@name", adapterName);
		DomXmlUtils.setNodeTxtValue(doc, jcaNs, "/jca:adapter-config/@wsdlLocation", jcaWsdlFileName);
		DomXmlUtils.setNodeTxtValue(doc, jcaNs,
				"/jca:adapter-config/jca:endpoint-interaction/@portType", portTypeName);
		// DescriptorName and MappingsMetaDataURL are set to the same values as in generateBSFile,
		// so both files name the same mapping.
		DomXmlUtils.setNodeTxtValue(doc, jcaNs,
				"/jca:adapter-config/jca:endpoint-interaction/jca:interaction-spec/jca:property[@name='DescriptorName']/@value",
				getMappingClassName(masterTblName));
		DomXmlUtils.setNodeTxtValue(doc, jcaNs,
				"/jca:adapter-config/jca:endpoint-interaction/jca:interaction-spec/jca:property[@name='MappingsMetaDataURL']/@value",
				mappingFileName);

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		cfb.setFileSuffix(".jca");
		String jcaFilePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), jcaFileName, ".jca");
		cfb.setFileNamePath(jcaFilePath);

		// Only this JCA file and the business service set a deploy-profile flag in this class.
		cfb.setDeployProfilesFlag("TMPL_DB_JCA_01");
		generatedFileList.add(cfb);
		// Returned with its suffix; generateBSFile strips it before use.
		return jcaFilePath;
	}

	/**
	 * 生成concreteWsdlFile
	 * 
	 * @param generatedFileList
	 * @throws Exception
	 */
	public String generateConcreteWsdlFile(List<CodeFileBean> generatedFileList, String jcaWsdlFileName)
			throws Exception {
		String concreteWsdlFileName = adapterName + "-concrete" + ".wsdl";
		String tmplFile = getTmplFileContent(TMPL_FILE_CONCRETE_WSDL);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		Map<String, String> wsdlNs = new HashMap<String, String>();
		// The WSDL prefix is bound to the template root's own namespace URI.
		wsdlNs.put("wsdl", doc.getRootElement().getNamespaceURI());
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@targetNamespace", itfNs);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@name",
				adapterName + "-concrete");
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:import/@location",
				jcaWsdlFileName);
		DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:import/@namespace",
				itfNs);
		// When the template has no binding, the file is written with only the definitions and
		// import edits.
		Node bindingNode = DomXmlUtils.selectSingleNodeByXpath(doc, wsdlNs,
				"/wsdl:definitions/wsdl:binding");
		String portTypePrefix = null;
		if (bindingNode != null) {
			Element bindingEl = (Element) bindingNode;
			// replaceNamespace's return is used as the prefix for the port type; oldTargetNs must
			// already be set.
			portTypePrefix = replaceNamespace(bindingEl, oldTargetNs, itfNs);
			// bindName here matches the binding name written into the business service, pipeline
			// and proxies.
			String bindingNameValue = bindName;
			// E.g. prefix "tns" gives "tns:DelOrder_ptt"; a null prefix gives the bare
			// "DelOrder_ptt".
			String bindingTypeValue = portTypePrefix == null ? portTypeName
					: portTypePrefix + ":" + portTypeName;
			DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:binding/@name",
					bindingNameValue);
			DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:binding/@type",
					bindingTypeValue);
		}

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		cfb.setFileSuffix(".wsdl");
		String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(),
				concreteWsdlFileName, ".wsdl");
		cfb.setFileNamePath(filePath);
		generatedFileList.add(cfb);
		return filePath;
	}

	/**
	 * Edited only by string replacement, so oldTargetNs and oldXsdNs must be non-null; every
	 * occurrence of each token is replaced, not only specific nodes.
	 */
	public String generatePSWsdlFile(List<CodeFileBean> generatedFileList, String dbXsdFileName,
			String outXsdFileName) {
		String rootElementName = covertDBNameToJavaName(masterTblName, true) + "Collection";
		String wsdlCnt = getTmplFileContent(TMPL_FILE_PS_WSDL);
		wsdlCnt = wsdlCnt.replace(oldTargetNs, itfNs);
		wsdlCnt = wsdlCnt.replace(oldXsdNs, xsdNs);

		// Template tokens replaced with this run's names, e.g. "DeleteDBAdapter_ptt" becomes
		// "DelOrder_ptt".
		wsdlCnt = wsdlCnt.replace("TmplMasterCollection", rootElementName);
		wsdlCnt = wsdlCnt.replace("DeleteDBAdapter_ptt", portTypeName);
		wsdlCnt = wsdlCnt.replace("DeleteDBAdapter_table.xsd", dbXsdFileName);
		wsdlCnt = wsdlCnt.replace("DeleteOutput.xsd", outXsdFileName);

		// E.g. "DelOrderWSDL.wsdl"; its suffix-less path is the WSDL ref for the pipeline and both
		// proxies.
		String fileName = tcb.getServNameCode() + "WSDL" + ".wsdl";

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(wsdlCnt);
		cfb.setFileSuffix(".wsdl");
		String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), fileName, ".wsdl");
		cfb.setFileNamePath(filePath);
		generatedFileList.add(cfb);
		return filePath;
	}

	/**
	 * 生成BsFile
	 * 
	 * @param generatedFileList
	 * @param bsName
	 * @param concreteWsdlPathNoSuffix
	 * @param jcaFilePath
	 * @param mappingFileName
	 * @throws Exception
	 */
	public String generateBSFile(List<CodeFileBean> generatedFileList, String bsName,
			String concreteWsdlPathNoSuffix, String jcaFilePath, String mappingFileName) throws Exception {
		// setNodeValue is called without a prefix map, so the bcon, con, tran and jca prefixes in
		// these paths must be ones it resolves.
		String tmplFile = getTmplFileContent(TMPL_FILE_BS);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		// 设置wsdl文件
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref",
				concreteWsdlPathNoSuffix);
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:name",
				bindName);

		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:namespace",
				itfNs);

		// E.g. "p/s/DelOrder_db.jca" becomes "p/s/DelOrder_db".
		String jcaFilePathWithNoSuffix = jcaFilePath.substring(0, jcaFilePath.indexOf("."));
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:jca-file/@ref",
				jcaFilePathWithNoSuffix);
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:adapter-name",
				adapterName);
		// The property is picked by its child jca:name, matching the two properties set in the JCA
		// file.
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'DescriptorName']/jca:value",
				getMappingClassName(masterTblName));
		setNodeValue(doc,
				"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'MappingsMetaDataURL']/jca:value",
				mappingFileName);

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), bsName, ".bix");
		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".bix");
		// Deploy flag paired with "TMPL_DB_JCA_01" on the JCA file.
		cfb.setDeployProfilesFlag("TMPL_DB_BS_01");
		generatedFileList.add(cfb);

		return relativePath;
	}

	/**
	 * 生成Pl文件
	 */
	private String generatePLFiles(List<CodeFileBean> generatedFileList, String bsNameWithNoSuffix,
			String bsRelativePathWithNoSuffix, String psWsdlFilePathNoSuffix) throws Exception {
		String tmplFile = getTmplFileContent(TMPL_FILE_PL);
		// The XSD namespace is swapped in the raw text before parsing, so every occurrence
		// changes.
		tmplFile = tmplFile.replace(oldXsdNs, xsdNs);

		Document doc = DomXmlUtils.parseToXML(tmplFile);

		setNodeValue(doc,
				"/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name", bindName);
		setNodeValue(doc,
				"/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace",
				itfNs);
		// The pipeline binds to the proxy WSDL, while the route below targets the business
		// service.
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref",
				psWsdlFilePathNoSuffix);
		// /MyLoopPL/flow/RouteNode/@name
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/@name",
				bsNameWithNoSuffix);
		// /MyLoopPL/flow/RouteNode/route/service/@ref
		setNodeValue(doc,
				"/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref",
				bsRelativePathWithNoSuffix);
		// 增加$toSystem
		setNodeValue(doc,
				"/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText",
				"'" + this.tcb.getProvider() + "'");
		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		// Named after the service code; its suffix-less path becomes the invoke target of both
		// proxies.
		String plName = getFileFullName(tcb.getServNameCode(), ".pipeline");
		String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), plName, ".pipeline");
		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".pipeline");
		generatedFileList.add(cfb);
		return relativePath;
	}

	/**
	 * 生成Soap类型的PsFile
	 */
	private String generateSoapPSFiles(List<CodeFileBean> generatedFileList,
			String plRelativePathWithNoSuffix, String psWsdlFilePathNoSuffix) throws Exception {
		// The SOAP proxy invokes the pipeline, binds to the proxy WSDL and listens on psUri.
		String tmplFile = getTmplFileContent(TMPL_FILE_PS_SOAP);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref",
				plRelativePathWithNoSuffix);

		setNodeValue(doc,
				"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name", bindName);

		setNodeValue(doc,
				"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace",
				itfNs);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref",
				psWsdlFilePathNoSuffix);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value",
				this.tcb.getPsUri());

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		String psName = getFileFullName(tcb.getServNameCode(), ".proxy");
		String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), psName, ".proxy");
		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".proxy");
		generatedFileList.add(cfb);
		// The caller ignores this path.
		return relativePath;
	}

	/**
	 * 生成Wadl
	 */
	private String generateWADLFIle(List<CodeFileBean> generatedFileList, String restPsName,
			String dbXsdFileName, String outXsdFileName) throws Exception {
		String tmplFile = getTmplFileContent(TMPL_FILE_WADL);
		// The same replacements as generatePSWsdlFile, so the WADL references the same namespaces,
		// element and XSD names.
		tmplFile = tmplFile.replace(oldTargetNs, itfNs);
		tmplFile = tmplFile.replace(oldXsdNs, xsdNs);

		tmplFile = tmplFile.replace("TmplMasterCollection",
				covertDBNameToJavaName(masterTblName, true) + "Collection");
		tmplFile = tmplFile.replace("DeleteDBAdapter_table.xsd", dbXsdFileName);
		tmplFile = tmplFile.replace("DeleteOutput.xsd", outXsdFileName);

		Document doc = DomXmlUtils.parseToXML(tmplFile);
		// The doc text is the service code and its title is the REST proxy name.
		setNodeValue(doc, "/wadl:application/wadl:doc", tcb.getServNameCode());
		setNodeValue(doc, "/wadl:application/wadl:doc/@title", restPsName);

		// The WADL is named after the service code, not after restPsName.
		String wadlFullName = getFileFullName(tcb.getServNameCode(), ".wadl");

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(),
				wadlFullName, ".wadl");
		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".wadl");
		generatedFileList.add(cfb);
		return relativePath;
	}

	/**
	 * 生成PS文件
	 * 
	 * @param generatedFileList
	 * @param restPSName
	 * @param psWsdlFilePathNoSuffix
	 * @param plFilePathNoSuffix
	 * @param wadlFilePathNoSuffix
	 * @return 生成的PS文件相对路径
	 * @throws Exception
	 */
	public String generateRestPSFile(List<CodeFileBean> generatedFileList, String restPSName,
			String psWsdlFilePathNoSuffix, String plFilePathNoSuffix, String wadlFilePathNoSuffix)
			throws Exception {
		// Like the SOAP proxy but also refs the WADL and listens on psUri1.
		String tmplFile = getTmplFileContent(TMPL_FILE_PS_REST);
		Document doc = DomXmlUtils.parseToXML(tmplFile);
		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref",
				psWsdlFilePathNoSuffix);

		setNodeValue(doc,
				"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name", bindName);

		setNodeValue(doc,
				"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace",
				itfNs);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wadl/@ref",
				wadlFilePathNoSuffix);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref",
				plFilePathNoSuffix);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value",
				this.tcb.getPsUri1());

		// E.g. "DelOrderRestPS" with the ".proxy" suffix, so it does not share a file name with
		// the SOAP proxy.
		String restPsFullName = getFileFullName(restPSName, ".proxy");

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());
		String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(),
				restPsFullName, ".proxy");
		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".proxy");
		generatedFileList.add(cfb);
		return relativePath;
	}

}
