/*
 * Builds the XML artifacts for a SOAP service on a service bus from templates: the WSDL and the
 * files it imports, a business service, a pipeline that routes to it, a proxy service that invokes
 * the pipeline, and optionally a static service account. generateCode fixes the order. The WSDL
 * step runs first because it writes the port namespace, binding name, binding namespace and WSDL
 * relative path into ocb, and the business service, pipeline and proxy steps read those values.
 * Each later step also takes the previous step's path, minus its suffix, as its reference.
 * editByDeployProfiles later rewrites environment-dependent values in files that were already
 * generated, picking the files by their deploy profile flag.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.OsbTmplCntBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.svcgen.tmpl.impl.OsbSVCTemplate;
import com.minedex.dsgc.svcgen.utils.OsbSVCTemplDBUtils;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import oracle.wsdl.WSDLDocument;
import oracle.wsdl.internal.Definitions;
import oracle.wsdl.internal.Port;
import oracle.wsdl.internal.QName;
import oracle.wsdl.internal.Service;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * soap服务生成的代码
 *
 */
public class SoapServCodeTmpl extends OsbSVCTemplate {

	/**
	 * Template locations are resolved by the inherited getTmplFileContent, and the SOAP templates
	 * share this folder.
	 */
	private final static String TMPL_ROOT = "tmplfiles/soap/";

	private final static String TMPL_FILE_BS = TMPL_ROOT + "tmpl_soap_bs.xml";

	private final static String TMPL_FILE_PL = TMPL_ROOT + "tmpl_soap_pl.xml";

	private final static String TMPL_FILE_PS = TMPL_ROOT + "tmpl_soap_ps.xml";

	private final static String TMPL_FILE_SA_STATIC = "tmplfiles/common/static_sa.xml";

	/**
	 * These flags are stamped on the generated business service, pipeline and service account
	 * files, and editByDeployProfiles matches on them to choose which edit to run. Proxy and WSDL
	 * files get no flag, so environment edits never reach them.
	 */
	private final static String DEPLOY_PROFILES_BS1 = "TMPL_SOAP_BS_01";
	private final static String DEPLOY_PROFILES_PL1 = "TMPL_SOAP_PL_01";
	private final static String DEPLOY_PROFILES_SA1 = "TMPL_SOAP_SA_01";

	/**
	 * All generation parameters are held here, and the generate methods both read it and write to
	 * it. It stays null when the constructor receives no TmplCntBean, and is then loaded lazily
	 * from svcGenId.
	 */
	public OsbTmplCntBean ocb = null;

	/**
	 * Maps outbound HTTP header names to values. The pipeline step inserts them as transport
	 * headers, and the pipeline profile edit sets them again.
	 */
	public Map<String, String> obHttpHeaderMap = new HashMap<>();


	public SoapServCodeTmpl(TmplCntBean tcb) {
		super("OSB_SOAP_TMPL", tcb);

		// The constructor's work only happens for a non-null bean. Otherwise ocb and the header
		// map are filled on the first generate or edit call.
		if (tcb != null) {
			ocb = new OsbTmplCntBean();
			covertTcbToOcb(this.tcb, this.ocb);
		}

		if (tcb != null) {
			obHttpHeaderMap = this.tcb.getObHeaders();
			// The configured headers are passed through addTrackIdInOBHeaders before any use, and
			// its result replaces the map.
			obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
		}

	}

	/**
	 * 生成业务代码文件
	 *
	 * @param generatedFileList LIST
	 * @param sgObjCode         生成服务记录号
	 * @param paramMap          可能的参数，目前未用到
	 */
	@Override
	public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode,
			Map<String, Object> paramMap) {

		RtnMsgBean rmb = new RtnMsgBean();

		try {
			// A null, empty or whitespace-only sgObjCode fails at once without generating
			// anything.
			if (sgObjCode != null && sgObjCode.trim().length() > 0) {

				// Configuration is loaded only when the constructor did not supply it. The
				// svcGenId is looked up from sgObjCode.
				if (this.ocb == null) {
					String svcGenId = getSvcGenIdBySgObjCode(sgObjCode);
					this.ocb = loadSvcGenTmplCfgParams(svcGenId);

					this.obHttpHeaderMap = loadSvcGenObHeadersCfgParams(svcGenId);
					this.obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
				}

				/**
				 * 生成wsdl文件
				 */
				generateWSDLFiles(generatedFileList);

				/**
				 *
				 * 生成业务服务
				 *
				 */
				String bsRelativePath = generateBSFiles(generatedFileList);
				// Cuts the path at its first dot, e.g. "Proj/Sub/FooBS.bix" becomes
				// "Proj/Sub/FooBS", which is the form the pipeline's @ref attribute takes. A dot
				// earlier in the path would cut it there.
				String bsRelativePathWithNoSuffix = bsRelativePath.substring(0, bsRelativePath.indexOf("."));

				/**
				 *
				 * 生成管道
				 *
				 */
				String plRelativePath = generatePLFiles(generatedFileList, bsRelativePathWithNoSuffix);
				String plRelativePathWithNoSuffix = plRelativePath.substring(0, plRelativePath.indexOf("."));

				/**
				 *
				 * 生成代理服务
				 *
				 */
				generatePSFiles(generatedFileList, plRelativePathWithNoSuffix);

				rmb.setRtnCodeSuccess();
				rmb.setRtnMsg("generate service success");
			} else {
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("sgObjCode is null!");
			}
		} catch (Exception e) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}

		return rmb;
	}

	/**
	 * 根据不同环境对文件内容进行修改
	 */
	@Override
	protected RtnMsgBean editByDeployProfiles(List<CodeFileBean> generatedFileList, String deployProfileCode) {
		RtnMsgBean rmb = new RtnMsgBean();

		try {
			// This is the same lazy load as in generateCode, except that svcGenId comes from the
			// deploy profile code.
			if (this.ocb == null) {
				String svcGenId = SVCTemplate.getSvcGenIdByDeployProfiles(deployProfileCode);

				this.ocb = loadSvcGenTmplCfgParams(svcGenId);

				this.obHttpHeaderMap = loadSvcGenObHeadersCfgParams(svcGenId);
				this.obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
			}

			// Each file is edited in place through setFileContent. Files whose flag matches none
			// of the three constants are left unchanged.
			Iterator<CodeFileBean> iters = generatedFileList.iterator();
			while (iters.hasNext()) {

				CodeFileBean cfb = iters.next();

				/**
				 * 业务服务
				 */
				if (DEPLOY_PROFILES_BS1.equals(cfb.getDeployProfilesFlag())) {
					cfb.setFileContent(editBSByProfiles(cfb.getFileContent()));
				}

				/**
				 * 管道
				 */
				if (DEPLOY_PROFILES_PL1.equals(cfb.getDeployProfilesFlag())) {
					cfb.setFileContent(editPLByProfiles(cfb.getFileContent()));
				}

				/**
				 * SA
				 */
				if (DEPLOY_PROFILES_SA1.equals(cfb.getDeployProfilesFlag())) {
					cfb.setFileContent(editSAByProfiles(cfb.getFileContent()));
				}
			}

			rmb.setRtnCodeSuccess();
			rmb.setRtnMsg("edit success");
		} catch (Exception e) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}

		return rmb;

	}

	/**
	 * Only the endpoint URI is replaced, with ocb's bsUri, and the document is serialized again.
	 */
	private String editBSByProfiles(String fileContent) throws Exception {
		Document doc = DomXmlUtils.parseToXML(fileContent);
		setNodeValue(doc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", this.ocb.getBsUri());
		return doc.asXML();
	}

	/**
	 * Each header name in obHttpHeaderMap is passed with its value to setTransportHeaderValue on
	 * the parsed pipeline. An empty or null map returns the content re-serialized but otherwise
	 * unchanged.
	 */
	private String editPLByProfiles(String fileContent) throws Exception {
		Document plDoc = DomXmlUtils.parseToXML(fileContent);

		if (obHttpHeaderMap != null && obHttpHeaderMap.size() > 0) {
			Iterator<String> keyIter = obHttpHeaderMap.keySet().iterator();
			while (keyIter.hasNext()) {
				String headerName = keyIter.next();
				setTransportHeaderValue(plDoc, headerName, obHttpHeaderMap.get(headerName));
			}
		}

		return plDoc.asXML();
	}

	/**
	 * Username and password are overwritten with ocb's current credentials.
	 */
	private String editSAByProfiles(String fileContent) throws Exception {
		Document doc = DomXmlUtils.parseToXML(fileContent);
		setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:username", this.ocb.getUname());
		setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:password", this.ocb.getPasswd());
		return doc.asXML();
	}

	/**
	 * Fills the proxy template with the pipeline reference, the binding found in the WSDL step,
	 * the WSDL reference and the proxy endpoint URI. It returns the proxy's relative path.
	 */
	private String generatePSFiles(List<CodeFileBean> generatedFileList, String plRelativePathWithNoSuffix)
			throws Exception {

		String tmplFile = getTmplFileContent(TMPL_FILE_PS);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref", plRelativePathWithNoSuffix);

		// Binding、BindingNS、WsdlFilePath
		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name", this.ocb.getBindingName());

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace", this.ocb.getBindingNS());
		// This requires generateWSDLFiles to have set wsdlRelativePath first; the path is cut at
		// its first dot in the same way as the other references.
		String wsdlFilePathWithNoSuffix = this.ocb.getWsdlRelativePath().substring(0,
				this.ocb.getWsdlRelativePath().indexOf("."));
		setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref", wsdlFilePathWithNoSuffix);

		setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value", this.ocb.getPsUri());

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());

		String psName = getFileFullName(this.ocb.getPsName(), ".proxy");

		String relativePath = this.generateFileRelativePath(this.ocb.getProjName(), this.ocb.getSubProjName(), psName,
				".proxy");

		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".proxy");

		generatedFileList.add(cfb);

		return relativePath;
	}

	/**
	 * Fills the pipeline template so that it routes to the business service, binds to the WSDL,
	 * tags the outbound transform with the provider, and optionally adds outbound transport
	 * headers. It returns the pipeline's relative path.
	 */
	private String generatePLFiles(List<CodeFileBean> generatedFileList, String bsRelativePathWithNoSuffix)
			throws Exception {

		String tmplFile = getTmplFileContent(TMPL_FILE_PL);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/"
				+ "pcon:actions/rcon:route/rcon:service/@ref", bsRelativePathWithNoSuffix);

		// Binding、BindingNS、WsdlFilePath
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name",
				this.ocb.getBindingName());
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace",
				this.ocb.getBindingNS());
		String wsdlFilePathWithNoSuffix = this.ocb.getWsdlRelativePath().substring(0,
				this.ocb.getWsdlRelativePath().indexOf("."));
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref", wsdlFilePathWithNoSuffix);

		// The provider is wrapped in single quotes so the XQuery expression is a string literal;
		// provider CRM gives the text 'CRM'.
		setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/"
				+ "rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText",
				"'" + this.ocb.getProvider() + "'");

		// The header elements are built as text and spliced into the serialized XML instead of
		// being added through the DOM.
		if (obHttpHeaderMap != null && obHttpHeaderMap.size() > 0) {
			String headerXmlListStr = generateTransportHeaderXML(doc, obHttpHeaderMap);
			if ( headerXmlListStr != null && headerXmlListStr.trim().length() > 0 ) {
				// The prefixes are whatever the template itself declares for the namespace URIs in
				// nsMp, so the inserted text matches the document's own prefixes.
				String tcon = DomXmlUtils.getDeclaredNSPrefix(doc, nsMp.get("tcon"));
				String scon = DomXmlUtils.getDeclaredNSPrefix(doc, nsMp.get("scon"));

				// A random UUID gives the new action a unique id of the form _ActionId-<uuid>, and
				// the header set is fixed to outbound-request.
				String headersFull = "\n                            <" + tcon + ":transport-headers copy-all=\"false\">"
						+ "\n                                <" + scon + ":id>_ActionId-" + UUID.randomUUID().toString() + "</" + scon + ":id>"
						+ "\n                                <" + tcon + ":header-set>outbound-request</" + tcon + ":header-set>"
						+ headerXmlListStr
						+ "\n                            </" + tcon + ":transport-headers>";


				String locateStr = ":outboundTransform>";
				String docStrCnt = doc.asXML();
				// indexOf finds the first occurrence, which is the opening outboundTransform tag,
				// so the headers become its first child.
				int insertIdx = docStrCnt.indexOf(locateStr) + locateStr.length();

				docStrCnt = docStrCnt.substring(0, insertIdx) + headersFull + docStrCnt.substring(insertIdx);
				// Parsing again turns the spliced text into real nodes, and malformed output fails
				// here.
				doc = DomXmlUtils.parseToXML(docStrCnt);
			}
		}

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());

		// 管道文件
		String plName = getFileFullName(this.ocb.getPlName(), ".pipeline");

		String relativePath = this.generateFileRelativePath(this.ocb.getProjName(), this.ocb.getSubProjName(), plName,
				".pipeline");

		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".pipeline");
		cfb.setDeployProfilesFlag(DEPLOY_PROFILES_PL1);

		generatedFileList.add(cfb);

		return relativePath;
	}

	/**
	 * Fills the business service template with the WSDL reference, the port and the endpoint URI,
	 * attaches a service account when there is one, and returns the .bix relative path.
	 */
	private String generateBSFiles(List<CodeFileBean> generatedFileList) throws Exception {

		String tmplFile = getTmplFileContent(TMPL_FILE_BS);
		Document doc = DomXmlUtils.parseToXML(tmplFile);

		// Binding、BindingNS、WsdlFilePath、Port、PortNS
		String wsdlFilePathWithNoSuffix = this.ocb.getWsdlRelativePath().substring(0,
				this.ocb.getWsdlRelativePath().indexOf("."));
		setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref",
				wsdlFilePathWithNoSuffix);
		setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:name",
				this.ocb.getPortName());
		setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:port/con:namespace",
				this.ocb.getPortNS());

		setNodeValue(doc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", this.ocb.getBsUri());

		String bsName = getFileFullName(this.ocb.getBsName(), ".bix");

		/**
		 * 业务服务关联的SA文件路径
		 */
		String saFilePath = null;

		/**
		 * 判断业务服务是使用预先存在的SA还是需要另外生成的
		 */
		String saCode = this.tcb != null ? this.tcb.getSaCode() : this.ocb.getSaCode();
		// A non-null saCode reuses an existing account whose path comes from the database. Without
		// one, a static account is generated only when both username and password are non-blank.
		// Otherwise no authentication is added.
		if (saCode != null) {
			saFilePath = OsbSVCTemplDBUtils.getSaCmptFilePathBySaCode(saCode);
		} else if (this.ocb.getUname() != null && this.ocb.getUname().trim().length() > 0 
				&& this.ocb.getPasswd() != null && this.ocb.getPasswd().trim().length() > 0) {

			String saTmplFile = getTmplFileContent(TMPL_FILE_SA_STATIC);
			Document saDoc = DomXmlUtils.parseToXML(saTmplFile);

			setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:username", this.ocb.getUname());
			setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:password", this.ocb.getPasswd());

			CodeFileBean saCfb = new CodeFileBean();
			saCfb.setFileContent(saDoc.asXML());
			saCfb.setFileSuffix(".sa");
			saCfb.setDeployProfilesFlag(DEPLOY_PROFILES_SA1);

			// The account is named after the business service, e.g. bsName "FooBS.bix" gives the
			// base "FooBS" and then the .sa file name.
			String saFileName = getFileFullName(bsName.substring(0, bsName.indexOf(".")), ".sa");

			saCfb.setFileNamePath(this.generateFileRelativePath(this.ocb.getProjName(), this.ocb.getSubProjName(),
					saFileName, ".sa"));

			generatedFileList.add(saCfb);
			saFilePath = saCfb.getFileNamePath();

		}

		// The authentication element and the account reference use the dotless account path, e.g.
		// "Proj/Sub/FooBS.sa" becomes ref "Proj/Sub/FooBS".
		if (saFilePath != null && saFilePath.trim().length() > 0) {

			String bsContent = doc.asXML();

			String httpNsPrefix = DomXmlUtils.getDeclaredNSPrefix(doc, "http://www.bea.com/wli/sb/transports/http");

			String accountRef = "<" + httpNsPrefix + ":service-account ref=\""
					+ saFilePath.substring(0, saFilePath.indexOf(".")) + "\"/>";

			String insertXmlStr = "\n                <" + httpNsPrefix + ":outbound-authentication xsi:type=\"http:HttpBasicAuthenticationType\"/>"
					+ "\n                " + accountRef;

			String insertLocateStr = "</" + httpNsPrefix + ":connection-timeout>";

			// The text is inserted immediately after the closing connection-timeout tag of the
			// HTTP transport prefix, and then parsed again.
			int insertIdx = bsContent.indexOf(insertLocateStr) + insertLocateStr.length();

			bsContent = bsContent.substring(0, insertIdx) + insertXmlStr + bsContent.substring(insertIdx);

			doc = DomXmlUtils.parseToXML(bsContent);
		}

		CodeFileBean cfb = new CodeFileBean();
		cfb.setFileContent(doc.asXML());

		String relativePath = this.generateFileRelativePath(this.ocb.getProjName(), this.ocb.getSubProjName(), bsName,
				".bix");

		cfb.setFileNamePath(relativePath);
		cfb.setFileSuffix(".bix");
		cfb.setDeployProfilesFlag(DEPLOY_PROFILES_BS1);

		generatedFileList.add(cfb);

		return relativePath;

	}

	/**
	 * Downloads the WSDL together with the files it imports, reads binding details for the
	 * configured port into ocb, and adds every downloaded file to the list. Only the main file
	 * sets wsdlRelativePath.
	 */
	private void generateWSDLFiles(List<CodeFileBean> generatedFileList) throws Exception {

		String wsdlFileName = getFileFullName(this.ocb.getWsdlFileName(), ".wsdl");
		String wsdlFileNameNoSuffix = wsdlFileName.substring(0, wsdlFileName.indexOf(".wsdl"));

		// 从指定url上加载，会返回一个LIST，主要是WSDL会存在于import的情况，如果存在-
		// 则返回的LIST会包含主文件及依赖的文件
		List<WsdlParserUtils.ResourceFile> resourceFiles = WsdlParserUtils.loadWsdlFromUrl(this.ocb.getWsdlUri(), wsdlFileNameNoSuffix,
				this.ocb.getWsdlUriUserName(), this.ocb.getWsdlUriPasswd());

		// 解析为WSDL文档，用于查找端口对应的binding信息
		WSDLDocument wd = WsdlParserUtils.parseToWSDLDocument(wsdlFileNameNoSuffix, resourceFiles);

		// Services and ports are searched for a port whose name equals ocb's portName. If none
		// matches, portNS and the binding fields keep their earlier values.
		Definitions def = wd.getDefinitions();
		Map servcieMap = def.getServices();
		Set keysets = servcieMap.keySet();
		Iterator keyIter = keysets.iterator();

		while (keyIter.hasNext()) {

			String serviceKey = keyIter.next().toString();
			Service serv = (Service) servcieMap.get(serviceKey);

			Map portMap = serv.getPorts();
			Set portSet = portMap.keySet();
			Iterator portIter = portSet.iterator();

			while (portIter.hasNext()) {

				String portName = portIter.next().toString();
				if (portName != null && portName.equals(this.ocb.getPortName())) {
					Port port = (Port) portMap.get(portName);
					QName binding = port.getBinding();
					this.ocb.setPortNS(port.getName().getNamespaceURI());
					this.ocb.setBindingName(binding.getLocalName());
					this.ocb.setBindingNS(binding.getNamespaceURI());
					break;
				}
			}

			// The outer loop stops once the binding name is non-empty, so the first matching
			// service wins.
			if (this.ocb.getBindingName() != null && this.ocb.getBindingName().length() > 0) {
				break;
			}
		}

		Iterator<WsdlParserUtils.ResourceFile> iters = resourceFiles.iterator();
		while (iters.hasNext()) {
			WsdlParserUtils.ResourceFile resourceFile = iters.next();

			CodeFileBean wsdlCfb = new CodeFileBean();
			// fileSuffix stays empty for the main file. For a dependent file it is the text from
			// the last dot, e.g. "types.xsd" gives ".xsd".
			String fileSuffix = "";

			// wsdl主文件
			if (wsdlFileName.equals(resourceFile.getFileName())) {
				this.ocb.setWsdlRelativePath(generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), wsdlFileName,
						".wsdl"));
				wsdlCfb.setFileNamePath(this.ocb.getWsdlRelativePath());
				wsdlCfb.setFileSuffix(".wsdl");

			} else {
				// 依赖的其它文件
				// 文件的后缀直接取文件名的后缀
				fileSuffix = resourceFile.getFileName().substring(resourceFile.getFileName().lastIndexOf("."));

				String fileNamePath = generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(),
						resourceFile.getFileName(), fileSuffix);

				wsdlCfb.setFileNamePath(fileNamePath);

				wsdlCfb.setFileSuffix(fileSuffix);
			}

			wsdlCfb.setFileContent(resourceFile.getFileContent());
			generatedFileList.add(wsdlCfb);
		}
	}

	/**
	 * Downloads each wsdl:import location with the WSDL credentials, points the location at a
	 * local name, resolves that file's XSD imports, and adds it. The file names are prefix +
	 * "Import" + getFileNameSuffix(".wsdl") + a zero-based index.
	 */
	private void resovleWsdlImport(Document wsdlDoc, String wsdlFilePrefix, List<CodeFileBean> generatedFileList)
			throws Exception {
		Map<String, String> wsdlIptNs = new HashMap<String, String>();
		wsdlIptNs.put("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		// 获取wsdl文件中import的路径
		String wsdlIptPath = "//wsdl:import/@location";
		XPath importWsdlObj = wsdlDoc.createXPath(wsdlIptPath);
		importWsdlObj.setNamespaceURIs(wsdlIptNs);
		List<Node> importNodes = importWsdlObj.selectNodes(wsdlDoc);
		if (importNodes != null) {
			Iterator<Node> iptsIters = importNodes.iterator();
			int iptIdex = 0;
			while (iptsIters.hasNext()) {
				Node iptNode = iptsIters.next();
				String importWsdlCnt = WsdlParserUtils.urlToString(iptNode.getText(), this.ocb.getWsdlUriUserName(),
						this.ocb.getWsdlUriPasswd());
				String importWsdlNamePrefix = wsdlFilePrefix + "Import" + getFileNameSuffix(".wsdl") + iptIdex;
				String importWsdlName = importWsdlNamePrefix + ".wsdl";
				// The attribute is changed inside the caller's document, so serializing that
				// document afterwards gives the local name.
				iptNode.setText(importWsdlName);

				CodeFileBean cfb = new CodeFileBean();
				cfb.setFileNamePath(
						generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), importWsdlName, ".wsdl"));

				// The imported WSDL is parsed so its own schema imports can be rewritten before it
				// is serialized into the file bean.
				Document importWsdlDoc = DomXmlUtils.parseToXML(importWsdlCnt);
				resolveXsdImport(importWsdlDoc, importWsdlNamePrefix, generatedFileList);
				cfb.setFileContent(importWsdlDoc.asXML());
				cfb.setFileSuffix(".wsdl");
				generatedFileList.add(cfb);

				iptIdex++;
			}
		}
	}

	/**
	 * Downloads each xsd:import schemaLocation, renames it to prefix + getFileNameSuffix(".xsd") +
	 * index + ".xsd", and stores the schema text as downloaded. Imports nested inside those
	 * schemas are not followed.
	 */
	private void resolveXsdImport(Document wsdlDoc, String xsdFilePrefix, List<CodeFileBean> generatedFileList)
			throws Exception {
		Map<String, String> iptNs = new HashMap<String, String>();
		iptNs.put("xsd", "http://www.w3.org/2001/XMLSchema");
		// 获取xsd文件中import的路径
		String xsdImportPath = "//xsd:import/@schemaLocation";
		XPath importXpathObj = wsdlDoc.createXPath(xsdImportPath);
		importXpathObj.setNamespaceURIs(iptNs);
		List<Node> importNodes = importXpathObj.selectNodes(wsdlDoc);
		if (importNodes != null) {
			Iterator<Node> iptsIters = importNodes.iterator();
			int iptIdex = 0;
			while (iptsIters.hasNext()) {
				Node iptNode = iptsIters.next();
				String xsdContent = WsdlParserUtils.urlToString(iptNode.getText(), this.ocb.getWsdlUriUserName(),
						this.ocb.getWsdlUriPasswd());
				String xsdName = xsdFilePrefix + getFileNameSuffix(".xsd") + iptIdex + ".xsd";
				iptNode.setText(xsdName);

				CodeFileBean cfb = new CodeFileBean();
				cfb.setFileNamePath(generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), xsdName, ".xsd"));

				cfb.setFileContent(xsdContent);
				cfb.setFileSuffix(".xsd");
				generatedFileList.add(cfb);

				iptIdex++;
			}
		}
	}

	// 测试用例
	public static void main(String[] args) {

		// With a null TmplCntBean no ocb is built, so main sets one by hand with only a WSDL
		// location and file name and runs the WSDL step alone.
		SoapServCodeTmpl s = new SoapServCodeTmpl(null);
		OsbTmplCntBean st = new OsbTmplCntBean();

		st.setWsdlUri("http://wsdl-host.example:7011/SampleProcess/SampleSync/PS/SampleInfoServPS?wsdl");
		st.setWsdlFileName("tst");
		s.ocb = st;
		List<CodeFileBean> t = new ArrayList<CodeFileBean>();
		try {
			s.generateWSDLFiles(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
