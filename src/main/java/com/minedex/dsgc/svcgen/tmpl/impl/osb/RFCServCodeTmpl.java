/*
 * Builds, from one service template record, the files that expose a SAP RFC function as a service:
 * an XSD fetched from SAP, an adapter WSDL, a JCA adapter file, a concrete WSDL, a business
 * service, a pipeline, and optional SOAP and REST proxies with a WADL. generateCode runs the steps
 * in a fixed order because each step stores names and namespaces in instance fields that later
 * steps read. Each step also returns a relative path that later files reference without its
 * suffix. Each file starts as a template parsed with dom4j, is edited by XPath and is appended to
 * the caller's list as a CodeFileBean. editByDeployProfiles later rewrites the JCA and business
 * service files that were tagged with a deploy-profile flag.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.sap.SapClient;
import com.minedex.dsgc.sap.bean.SapConfiguration;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.SVCTemplate;
import com.minedex.dsgc.svcgen.tmpl.impl.OsbSVCTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.wsdl.WSDLDocument;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * The inherited tcb bean supplies the service name code, the SAP connection name (textAttr1), the
 * RFC name (textAttr2), the SOAP and REST proxy URIs (psUri, psUri1), the provider and the project
 * and service directories.
 */
public class RFCServCodeTmpl extends OsbSVCTemplate {

  /**
   * Resource paths passed to getTmplFileContent, one template document per kind of generated file.
   */
  private static final String TMPL_ROOT = "tmplfiles/rfc/";

  private static final String TMPL_FILE_BS = TMPL_ROOT + "tmpl_rfc_bs.xml";
  private static final String TMPL_FILE_PL = TMPL_ROOT + "tmpl_rfc_pl.xml";
  private static final String TMPL_FILE_PS_REST = TMPL_ROOT + "tmpl_rfc_ps_rest.xml";
  private static final String TMPL_FILE_PS_SOAP = TMPL_ROOT + "tmpl_rfc_ps_soap.xml";
  private static final String TMPL_FILE_JCA = TMPL_ROOT + "tmpl_rfc_jca.xml";
  private static final String TMPL_FILE_CONCRETE_WSDL = TMPL_ROOT + "tmpl_rfc_concrete_wsdl.xml";
  private static final String TMPL_FILE_WSDL = TMPL_ROOT + "tmpl_rfc_wsdl.xml";
  private static final String TMPL_FILE_WADL = TMPL_ROOT + "tmpl_rfc_wadl.xml";

  // -----------------------------------上线过程中需要替换的配置属性相关属性值---------------------------------
  // 在JCA压缩包中的JCA文件的标记
  private final static String DEPLOY_PROFILES_JCA1 = "TMPL_RFC_JCA_01";
  // 在BS压缩包中的BS文件的标记
  private final static String DEPLOY_PROFILES_BS1 = "TMPL_RFC_BS_01";

  /**
   * Registers this template under the code OSB_RFC_TMPL and keeps the content bean for use by
   * every generation step.
   */
  public RFCServCodeTmpl(TmplCntBean tcb) {
    super("OSB_RFC_TMPL", tcb);
  }

  /**
   * Shared state. generateCode sets adapterName, itfNs, portTypeName, rfcName and bindName.
   * generateXSDFile sets xsdNs, and generateJCAWsdlFile sets oldTargetNs and oldXsdNs. A generate
   * method called on its own before these are set reads null values, and a second generateCode
   * call overwrites them.
   */
  private String adapterName = null;
  private String itfNs = null;
  private String xsdNs = null;
  private String portTypeName = null;
  private String rfcName = null;
  private String bindName = null;
  /**
   * Namespace URIs the WSDL template used before rewriting. replaceNamespace on the concrete WSDL
   * and WADL templates only swaps declarations whose URI equals one of these, so those templates
   * are rewritten only where they declare the same URIs.
   */
  private String oldTargetNs = null;
  private String oldXsdNs = null;
  /**
   * Validates the input, derives the shared names, then generates the files in dependency order
   * into generatedFileList. Validation failures and exceptions are reported through the returned
   * bean rather than thrown. paramMap is not read here.
   */
  @Override
  public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode, Map<String, Object> paramMap) {
    RtnMsgBean rmb = RtnMsgBean.initSuccess();
    try {
      if (sgObjCode == null || sgObjCode.trim().length() <= 0) {
        rmb.error("sgObjCode is null!");
      } else if(tcb.getServNameCode() == null){
        rmb.error("接口名称不能为空!");
      } else {
        // Example: servNameCode "Abc" gives adapterName "AbcSapAdapter", itfNs ending in
        // "/svcgen/AbcSapAdapter", portTypeName "AbcSapAdapter_PT" and bindName
        // "AbcSapAdapter_PT-binding".
        rfcName = tcb.getTextAttr2();
        adapterName = tcb.getServNameCode() + "SapAdapter";
        itfNs = "http://xmlns.oracle.com/pcbpel/adapter/sap/minedex/svcgen/" + adapterName;
        portTypeName = adapterName + "_PT";
        bindName = portTypeName + "-binding";
        // The names above are already assigned when this check fails, but no file is generated
        // without both the SAP connection name and the RFC name.
        if(tcb.getTextAttr1() == null || tcb.getTextAttr2() == null){
          rmb.error("sap 连接信息不能为空!");
        } else{
          // generate xsd file
          String xsdFileName = generateXSDFile(generatedFileList);
          // generate jca wsdl file
          String wsdlFileName = adapterName + ".wsdl";
          // The returned path is not used. The JCA file and the concrete WSDL reference this WSDL
          // by its bare file name, and every file here is placed with the same project and service
          // directories.
          generateJCAWsdlFile(generatedFileList, xsdFileName, wsdlFileName);
          // generate jca file
          String jcaFilePath = generateJcaFile(generatedFileList, wsdlFileName);
          // generate concrete wsdl file
          String concreteWsdlFilePath = generateConcreteWsdlFile(generatedFileList, wsdlFileName);
          // generate bs
          String bsName = getFileFullName(tcb.getServNameCode(), ".bix");
          // Drops everything from the first '.' onward. For example, a path ending in
          // "AbcSapAdapter-concrete.wsdl" with no earlier dot becomes the same path without
          // ".wsdl", which is the reference form the service files use.
          String concreteWsdlPathNoSuffix = concreteWsdlFilePath.substring(0, concreteWsdlFilePath.indexOf("."));
          // The business service needs both the concrete WSDL reference and the JCA file path, so
          // it must follow those two steps.
          String bsFilePath = generateBSFile(generatedFileList, bsName, concreteWsdlPathNoSuffix, jcaFilePath);
          String bsNameNoSuffix = bsName.substring(0, bsName.indexOf("."));
          String bsFilePathNoSuffix = bsFilePath.substring(0, bsFilePath.indexOf("."));

          // generate pl
          String plFilePath = generatePLFiles(generatedFileList, bsNameNoSuffix, bsFilePathNoSuffix,
              concreteWsdlPathNoSuffix);

          // The pipeline path without its suffix is what both proxy kinds invoke.
          String plFilePathNoSuffix = plFilePath.substring(0, plFilePath.indexOf("."));

          // generate soap ps
          if(tcb.getPsUri() != null && tcb.getPsUri().length() > 0){
            generateSoapPSFiles(generatedFileList, plFilePathNoSuffix, concreteWsdlPathNoSuffix);
          }
          // generate rest ps
          if(tcb.getPsUri1() != null && tcb.getPsUri1().length() > 0){
            // The WADL is built first because the REST proxy references its path without the
            // suffix.
            String restPsName = tcb.getServNameCode() + "RestPS";
            String wadlFilePath = generateWADLFIle(generatedFileList, restPsName, xsdFileName);
            String wadlFilePathNoSuffix = wadlFilePath.substring(0, wadlFilePath.indexOf("."));
            generateRestPSFile(generatedFileList, restPsName, concreteWsdlPathNoSuffix, plFilePathNoSuffix,
                wadlFilePathNoSuffix);
          }
        }
      }
    } catch (Exception e) {
      // Files appended before the exception stay in generatedFileList, and the error is both
      // stored in the bean and logged.
      rmb.error(e);
      DSGCLogger.error("DSGC_SVCGEN",e, "rfc generate failed!");
    }
    return rmb;
  }

  /**
   * Rewrites the files tagged at generation time so they point at tcb's business service URI.
   * Untagged files are left unchanged, and deployProfileCode is not read here. Any exception turns
   * the result into a failure carrying the exception trace text.
   */
  @Override
  protected RtnMsgBean editByDeployProfiles(List<CodeFileBean> generatedFileList, String deployProfileCode) {
    RtnMsgBean rmb = new RtnMsgBean();
    try {
      Iterator<CodeFileBean> iters = generatedFileList.iterator();
      while (iters.hasNext()) {
        CodeFileBean cfb = iters.next();
        // The flag compared here was set by generateJcaFile or generateBSFile, and a bean without
        // a flag matches neither branch.
        if (DEPLOY_PROFILES_JCA1.equals(cfb.getDeployProfilesFlag())) {
          cfb.setFileContent(editJCAByProfiles(cfb.getFileContent()));
        } else if (DEPLOY_PROFILES_BS1.equals(cfb.getDeployProfilesFlag())) {
          cfb.setFileContent(editBSByProfiles(cfb.getFileContent()));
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
   * 基于发布配置项修改JCA文件中的相关属性
   * 
   * @param fileContent JCA文件内容
   * @return 修改后的JCA文件内容
   */
  private String editJCAByProfiles(String fileContent) {
    // 转换为XML文档
    Document doc = DomXmlUtils.parseToXML(fileContent);
    // The JCA document uses its own namespace URI, so the XPath prefix map is built here instead
    // of coming from setNodeValue.
    Map<String, String> jcaNs = new HashMap<String, String>();
    jcaNs.put("jca", "http://platform.integration.oracle/blocks/adapter/fw/metadata");
    // The connection-factory location attribute takes tcb's bsURI as is, without a scheme prefix.
    DomXmlUtils.setNodeTxtValue(doc, jcaNs, "/jca:adapter-config/jca:connection-factory/@location", tcb.getBsURI());
    return doc.asXML();
  }

  /**
   * 基于发布配置项修改BS文件中的相关属性
   * 
   * @param fileContent BS文件内容
   * @return 修改后的BS文件内容
   */
  private String editBSByProfiles(String fileContent) {
    // 转换为XML文档
    Document doc = DomXmlUtils.parseToXML(fileContent);
    setNodeValue(doc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", "jca://" + tcb.getBsURI());
    return doc.asXML();
  }

  /**
   * generate xsd file
   * 
   * @param generatedFileList
   * @return xsd文件名
   * @throws Exception
   */
  private String generateXSDFile(List<CodeFileBean> generatedFileList) throws Exception {
    // Opens a SAP client with the configuration stored under the connection name and asks it for
    // the XSD of the RFC named in rfcName.
    String connName = tcb.getTextAttr1();
    SapConfiguration cfg = SapConfiguration.loadFromDB(connName);
    SapClient sapClient = SapClient.connect(cfg);
    String xsdFileCnt = sapClient.getRfcXsd(rfcName);
    String xsdFileName = adapterName + ".xsd";
    String dftNs = "urn:sap-com:document:sap:rfc:functions";
    // The schema namespace is made unique per adapter by appending its name, giving
    // "urn:sap-com:document:sap:rfc:functions:AbcSapAdapter" for adapterName "AbcSapAdapter".
    xsdNs = dftNs + ":" + adapterName;
    // Only namespace declarations on the root element are swapped, and each keeps its prefix, so
    // prefixed type references in the schema still resolve after the URI changes.
    Document doc = DomXmlUtils.parseToXML(xsdFileCnt);
    // 替换所有的名称空间
    replaceNamespace(doc.getRootElement(), dftNs, xsdNs);
    // 设置targetNamespace
    setNodeValue(doc, "/xsd:schema/@targetNamespace", xsdNs);
    xsdFileCnt = doc.asXML();
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(xsdFileCnt);
    cfb.setFileSuffix(".xsd");
    String xsdFilePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), xsdFileName, ".xsd");
    cfb.setFileNamePath(xsdFilePath);
    generatedFileList.add(cfb);
    // The bare file name is returned instead of the path because the WSDL and WADL use it as a
    // schemaLocation next to the XSD.
    return xsdFileName;
  }

  /**
   * generate jca wsdl file
   * 
   * @param generatedFileList
   * @param xsdFileName
   * @param wsdlFileName
   * @return wsdl文件的相对路径
   * @throws Exception
   */
  public String generateJCAWsdlFile(List<CodeFileBean> generatedFileList, String xsdFileName, String wsdlFileName)
      throws Exception {
    // The template is parsed twice: dom4j for editing, and WSDLDocument only for reading the WSDL
    // and SOAP namespace URIs and the original target namespace.
    String tmplFile = getTmplFileContent(TMPL_FILE_WSDL);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    WSDLDocument wd = new WSDLDocument(tmplFile);

    Map<String, String> wsdlNs = new HashMap<String, String>();
    wsdlNs.put("wsdl", wd.getWSDLNamespaceURI());
    wsdlNs.put("tns", itfNs);
    wsdlNs.put("xsd", "http://www.w3.org/2001/XMLSchema");
    wsdlNs.put("plt", "http://schemas.xmlsoap.org/ws/2003/05/partner-link/");
    wsdlNs.put("soap", wd.getSOAPNamespaceURI());
    // 设置name
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@name", adapterName);
    // 设置targetNamespace
    oldTargetNs = wd.getDefinitions().getTargetNamespaceURI();
    // oldTargetNs was read through WSDLDocument before this overwrite. The concrete WSDL and WADL
    // steps need that old value to find their declarations.
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@targetNamespace", itfNs);
    // 设置xsd命名空间
    oldXsdNs = DomXmlUtils.getSingleNodeValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace");
    // The import namespace is read into oldXsdNs before it is replaced, because the WADL step and
    // the root rewrite below match on the old value.
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace", xsdNs);
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@schemaLocation", xsdFileName);
    // 替换targetNamespace和xsd名称空间
    replaceNamespace(doc.getRootElement(), oldTargetNs, itfNs);
    // The root declarations are rewritten after the attributes, so that prefixed references in the
    // template bind to itfNs and xsdNs while keeping their prefixes.
    replaceNamespace(doc.getRootElement(), oldXsdNs, xsdNs);
    
    // Example: adapterName "AbcSapAdapter" yields partner link type "AbcSapAdapter_plt" and role
    // "AbcSapAdapter_role".
    String partnerLineTypeName = adapterName + "_plt";
    // 设置lineTypeName
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/plt:partnerLinkType/@name", partnerLineTypeName);
    // 设置角色名称
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/plt:partnerLinkType/plt:role/@name", adapterName + "_role");
    // 设置portTypeName
    setNodeVauleReusePrefix(doc, wsdlNs,
        "/wsdl:definitions/plt:partnerLinkType/plt:role/plt:portType/@name",
        portTypeName);
    // 取得默认的操作名字
    String oldOperName = DomXmlUtils.getSingleNodeValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:portType/wsdl:operation/@name");
    // The template's messages are found by the name of its original operation, so oldOperName must
    // be read before the portType operation is renamed further down. For example, with oldOperName
    // "OP", message "OP_MSG" is renamed to the RFC name plus "_MSG".
    setNodeVauleReusePrefix(doc, wsdlNs,
        "/wsdl:definitions/wsdl:message[@name='" + oldOperName + "_MSG']/wsdl:part/@element",
        rfcName);
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:message[@name='" + oldOperName + "_MSG']/@name",
        rfcName + "_MSG");
    setNodeVauleReusePrefix(doc, wsdlNs,
        "/wsdl:definitions/wsdl:message[@name='" + oldOperName + "_RESPONSE_MSG']/wsdl:part/@element",
        rfcName + "_RESPONSE");
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
        "/wsdl:definitions/wsdl:message[@name='" + oldOperName + "_RESPONSE_MSG']/@name",
        rfcName + "_RESPONSE_MSG");

    // 设置portTypeName
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs 
        , "/wsdl:definitions/wsdl:portType/@name", portTypeName);
    // 设置操作名称
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs
        , "/wsdl:definitions/wsdl:portType/wsdl:operation/@name", rfcName);
    // The input and output message references keep any prefix the template had, so "tns:OP_MSG"
    // becomes "tns:" + rfcName + "_MSG".
    setNodeVauleReusePrefix(doc, wsdlNs
        , "/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:input/@message",
        rfcName + "_MSG");
    // 设置输出消息
    setNodeVauleReusePrefix(doc, wsdlNs
        , "/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:output/@message",
        rfcName + "_RESPONSE_MSG");
    
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    cfb.setFileSuffix(".wsdl");
    String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), wsdlFileName, ".wsdl");
    cfb.setFileNamePath(filePath);
    generatedFileList.add(cfb);
    // The full relative path is returned, although generateCode uses its own bare file name
    // instead.
    return filePath;
  }

  /**
   * generate jca file
   * 
   * @param generatedFileList
   * @param jcaWsdlFileName
   * @return jca文件的相对路径
   * @throws Exception
   */
  public String generateJcaFile(List<CodeFileBean> generatedFileList, String jcaWsdlFileName) throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_JCA);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // Example: adapterName "AbcSapAdapter" gives "AbcSapAdapter_sap.jca".
    String jcaFileName = new StringBuilder().append(adapterName).append("_sap").append(".jca").toString();

    Map<String, String> jcaNs = new HashMap<String, String>();
    jcaNs.put("jca", "http://platform.integration.oracle/blocks/adapter/fw/metadata");

    DomXmlUtils.setNodeTxtValue(doc, jcaNs
        , "/jca:adapter-config/@name", adapterName);
    // wsdlLocation is the bare WSDL file name, not the path.
    DomXmlUtils.setNodeTxtValue(doc, jcaNs
        , "/jca:adapter-config/@wsdlLocation", jcaWsdlFileName);
    DomXmlUtils.setNodeTxtValue(doc, jcaNs
        , "/jca:adapter-config/jca:endpoint-interaction/@portType", portTypeName);
    DomXmlUtils.setNodeTxtValue(doc, jcaNs
        , "/jca:adapter-config/jca:endpoint-interaction/@operation", rfcName);
    // The RFC interaction property and the operation name both carry rfcName, matching the
    // operation renamed in the adapter WSDL.
    DomXmlUtils.setNodeTxtValue(doc, jcaNs
        , "/jca:adapter-config/jca:endpoint-interaction/jca:interaction-spec/jca:property[@name='RFC']/@value",
        rfcName);
    
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    cfb.setFileSuffix(".jca");
    String jcaFilePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), jcaFileName, ".jca");
    cfb.setFileNamePath(jcaFilePath);
    // The tag lets editByDeployProfiles find this file later and replace its connection-factory
    // location.
    cfb.setDeployProfilesFlag(DEPLOY_PROFILES_JCA1);
    generatedFileList.add(cfb);
    return jcaFilePath;
  }

  /**
   * 生成具体的wsdl文件
   * 
   * @param generatedFileList
   * @param jcaWsdlFileName
   * @return concrete wsdl文件的相对路径
   * @throws Exception
   */
  public String generateConcreteWsdlFile(List<CodeFileBean> generatedFileList, String jcaWsdlFileName)
      throws Exception {

    String concreteWsdlFileName = new StringBuilder().append(adapterName).append("-concrete").append(".wsdl")
        .toString();

    String tmplFile = getTmplFileContent(TMPL_FILE_CONCRETE_WSDL);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // 名称空间
    Map<String, String> wsdlNs = new HashMap<String, String>();
    // The wsdl prefix is bound to whatever namespace the template's root element uses.
    wsdlNs.put("wsdl", doc.getRootElement().getNamespaceURI());
    wsdlNs.put("tns", itfNs);

    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@targetNamespace", itfNs);
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@name", adapterName + "-concrete");
    // The concrete WSDL imports the adapter WSDL by bare file name under the same target namespace
    // itfNs.
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:import/@location", jcaWsdlFileName);
    DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:import/@namespace", itfNs);

    String portTypePrefix = null;
    Node bindingNode = DomXmlUtils.selectSingleNodeByXpath(doc, wsdlNs, "/wsdl:definitions/wsdl:binding");
    if (bindingNode != null) {
      Element bindingEl = (Element) bindingNode;
      // The binding element's own declaration of the old target namespace is rewritten. Its prefix
      // is returned, or null if the binding does not declare that URI.
      portTypePrefix = replaceNamespace(bindingEl, oldTargetNs, itfNs);

      String bindingNameValue = bindName;
      // Example: prefix "tns" gives binding type "tns:AbcSapAdapter_PT", and a null prefix leaves
      // the name unqualified.
      String bindingTypeValue = (portTypePrefix == null) ? portTypeName : (portTypePrefix + ":" + portTypeName);
      DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:binding/@name", bindingNameValue);
      DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:binding/@type", bindingTypeValue);
      // soapAction is located by local name, so the inner operation element matches whatever SOAP
      // namespace prefix the template uses. If the template has no binding element, all these
      // edits are skipped.
      DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/wsdl:binding/wsdl:operation/@name", rfcName);
      DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
          "/wsdl:definitions/wsdl:binding/wsdl:operation/*[local-name()='operation']/@soapAction", rfcName);
    }

    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    cfb.setFileSuffix(".wsdl");
    String filePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), concreteWsdlFileName, ".wsdl");
    cfb.setFileNamePath(filePath);
    generatedFileList.add(cfb);
    return filePath;
  }

  /**
   * 生成业务服务
   * 
   * @param generatedFileList
   * @param bsName
   * @param concreteWsdlPathNoSuffix
   * @param jcaFilePath
   * @return 业务服务文件的相对路径
   * @throws Exception
   */
  public String generateBSFile(List<CodeFileBean> generatedFileList, String bsName, String concreteWsdlPathNoSuffix, String jcaFilePath)
      throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_BS);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // The binding references must equal the concrete WSDL's binding name and itfNs, or the
    // business service will not match that binding.
    setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref",
        concreteWsdlPathNoSuffix);
    setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:name",
        bindName);
    setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:namespace",
        itfNs);

    // The JCA reference uses the path cut at its first '.'.
    String jcaFilePathWithNoSuffix = jcaFilePath.substring(0, jcaFilePath.indexOf("."));
    setNodeValue(doc,
        "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:jca-file/@ref",
        jcaFilePathWithNoSuffix);
    setNodeValue(doc,
        "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:adapter-name",
        adapterName);
    setNodeValue(doc,
        "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:operation-name",
        rfcName);
    setNodeValue(doc,
        "/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'RFC']/jca:value",
        rfcName);
    
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), bsName, ".bix");
    cfb.setFileNamePath(relativePath);
    cfb.setFileSuffix(".bix");
    cfb.setDeployProfilesFlag(DEPLOY_PROFILES_BS1);
    generatedFileList.add(cfb);
    return relativePath;
  }

  /**
   * 生成Pipeline
   * 
   * @param generatedFileList
   * @param bsNameWithNoSuffix
   *        业务服务的名称,不包含文件后缀.bix
   * @param bsRelativePathWithNoSuffix
   *        业务服务的路径,不包含文件后缀.bix
   * @param concreteWsdlPathNoSuffix
   * @return pipeline文件的相对路径
   * @throws Exception
   */
  private String generatePLFiles(List<CodeFileBean> generatedFileList, String bsNameWithNoSuffix,
      String bsRelativePathWithNoSuffix, String concreteWsdlPathNoSuffix) throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_PL);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name", bindName);
    setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace", itfNs);
    setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref", concreteWsdlPathNoSuffix);
    // The route node is named after the business service, and its route targets that service's
    // suffix-free path.
    setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/@name", bsNameWithNoSuffix);
    setNodeValue(doc,
        "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref",
        bsRelativePathWithNoSuffix);
    // The provider is wrapped in single quotes to form an XQuery string literal, so "SAPX" becomes
    // "'SAPX'".
    setNodeValue(doc,
        "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText",
        "'" + tcb.getProvider() + "'");
    
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    String plName = getFileFullName(tcb.getServNameCode(), ".pipeline");
    String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), plName, ".pipeline");
    cfb.setFileNamePath(relativePath);
    cfb.setFileSuffix(".pipeline");
    generatedFileList.add(cfb);
    return relativePath;
  }

  /**
   * 生成soap的ps服务文件
   * @return ps文件的相对路径
   * @throws Exception 
   */
  private String generateSoapPSFiles(List<CodeFileBean> generatedFileList, String plRelativePathWithNoSuffix,
      String concreteWsdlPathNoSuffix) throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_PS_SOAP);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // The SOAP proxy invokes the pipeline, shares its WSDL binding, and listens on psUri.
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref", plRelativePathWithNoSuffix);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name", bindName);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace", itfNs);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref", concreteWsdlPathNoSuffix);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value", tcb.getPsUri());
    
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    String psName = getFileFullName(tcb.getServNameCode(), ".proxy");
    String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), psName, ".proxy");
    cfb.setFileNamePath(relativePath);
    cfb.setFileSuffix(".proxy");
    generatedFileList.add(cfb);
    return relativePath;
  }

  /**
   * 生成WADL文件
   * @param generatedFileList
   * @param restPsName
   * @param xsdFileName
   * @return wadl文件的相对路径
   * @throws Exception 
   */
  private String generateWADLFIle(List<CodeFileBean> generatedFileList, String restPsName, String xsdFileName)
      throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_WADL);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // The WADL template's root declarations are moved from the WSDL template's old namespaces to
    // the new ones. This relies on oldTargetNs and oldXsdNs, so generateJCAWsdlFile must have run
    // first.
    replaceNamespace(doc.getRootElement(), oldTargetNs, itfNs);
    replaceNamespace(doc.getRootElement(), oldXsdNs, xsdNs);
    setNodeValue(doc, "/wadl:application/wadl:doc", tcb.getServNameCode());
    setNodeValue(doc, "/wadl:application/wadl:doc/@title", restPsName);
    
    // nsMp is the inherited prefix map. The embedded schema's own declarations are rewritten as
    // well as the root's.
    Node schemaNode = DomXmlUtils.selectSingleNodeByXpath(doc, nsMp, "/wadl:application/wadl:grammars/xsd:schema");
    if(schemaNode != null){
      Element schemaEl = (Element)schemaNode;
      replaceNamespace(schemaEl, oldXsdNs, xsdNs);
      replaceNamespace(schemaEl, oldTargetNs, itfNs);
    }
    
    setNodeValue(doc, "/wadl:application/wadl:grammars/xsd:schema/xsd:import/@namespace", xsdNs);
    setNodeValue(doc, "/wadl:application/wadl:grammars/xsd:schema/xsd:import/@schemaLocation", xsdFileName);
    setNodeValue(doc, "/wadl:application/wadl:resources/wadl:resource/wadl:method/@rest:wsdlOperation", rfcName);
    
    
    // Each of the four representations (JSON and XML, request and response) is handled the same
    // way. Its own declaration of the old schema namespace is swapped, and the prefix found there
    // qualifies the element name. A representation missing from the template is skipped.
    Node jsonInputNode = DomXmlUtils.selectSingleNodeByXpath(doc, nsMp, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json']");
    if(jsonInputNode != null){
      String prefix = replaceNamespace((Element)jsonInputNode, oldXsdNs, xsdNs);
      // Example: prefix "ns1" gives "ns1:" + rfcName, and with no matching declaration the name
      // stays unqualified.
      String elValue = prefix == null ? rfcName : prefix + ":" + rfcName;
      setNodeValue(doc, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/json']/@element", elValue);
    }
    
    Node jsonOutputNode = DomXmlUtils.selectSingleNodeByXpath(doc, nsMp, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json']");
    if(jsonOutputNode != null){
      String prefix = replaceNamespace((Element)jsonOutputNode, oldXsdNs, xsdNs);
      // Responses point at the RFC's response element, named by appending "_RESPONSE", matching
      // the output message part in the adapter WSDL.
      String elValue = prefix == null ? (rfcName+"_RESPONSE") : prefix + ":" + (rfcName+"_RESPONSE");
      setNodeValue(doc, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/json']/@element", elValue);
    }
    
    Node xmlInputNode = DomXmlUtils.selectSingleNodeByXpath(doc, nsMp, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml']");
    if(xmlInputNode != null){
      String prefix = replaceNamespace((Element)xmlInputNode, oldXsdNs, xsdNs);
      String elValue = prefix == null ? rfcName : prefix + ":" + rfcName;
      setNodeValue(doc, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:request/wadl:representation[@mediaType='application/xml']/@element", elValue);
    }
    
    Node xmlOutputNode = DomXmlUtils.selectSingleNodeByXpath(doc, nsMp, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml']");
    if(xmlOutputNode != null){
      String prefix = replaceNamespace((Element)xmlOutputNode, oldXsdNs, xsdNs);
      String elValue = prefix == null ? (rfcName+"_RESPONSE") : prefix + ":" + (rfcName+"_RESPONSE");
      setNodeValue(doc, "/wadl:application/wadl:resources/wadl:resource/wadl:method/wadl:response/wadl:representation[@mediaType='application/xml']/@element", elValue);
    }
    
    // The WADL takes the service name code as its base name, while its doc title carries the REST
    // proxy name.
    String wadlFullName = getFileFullName(tcb.getServNameCode(), ".wadl");
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), wadlFullName, ".wadl");
    cfb.setFileNamePath(relativePath);
    cfb.setFileSuffix(".wadl");
    generatedFileList.add(cfb);
    return relativePath;
  }

  /**
   * Generate Rest服务文件
   * @param generatedFileList
   * @param restPSName Rest服务名称
   * @param concreteWsdlPathNoSuffix concrete wsdl路径
   * @param plFilePathNoSuffix pipeline路径
   * @param wadlFilePathNoSuffix wadl路径
   * @return Rest服务文件的相对路径
   * @throws Exception 
   */
  public String generateRestPSFile(List<CodeFileBean> generatedFileList, String restPSName,
      String concreteWsdlPathNoSuffix, String plFilePathNoSuffix, String wadlFilePathNoSuffix)
      throws Exception {
    String tmplFile = getTmplFileContent(TMPL_FILE_PS_REST);
    Document doc = DomXmlUtils.parseToXML(tmplFile);
    // The REST proxy combines the concrete WSDL binding, the WADL and the pipeline, and listens on
    // psUri1.
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref", concreteWsdlPathNoSuffix);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name", bindName);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace", itfNs);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wadl/@ref", wadlFilePathNoSuffix);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref", plFilePathNoSuffix);
    setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value", tcb.getPsUri1());
    // The REST proxy file is named from restPSName, such as "AbcRestPS", so it does not collide
    // with the SOAP proxy named from the service code.
    String restPsFullName = getFileFullName(restPSName, ".proxy");
    CodeFileBean cfb = new CodeFileBean();
    cfb.setFileContent(doc.asXML());
    String relativePath = generateFileRelativePath(tcb.getProjDir(), tcb.getServDir(), restPsFullName, ".proxy");
    cfb.setFileNamePath(relativePath);
    cfb.setFileSuffix(".proxy");
    generatedFileList.add(cfb);
    return relativePath;
  }

  /**
   * 设置节点值,沿用原值中的名称空间前缀
   * 
   * @param doc
   * @param nsMap
   * @param xpath
   * @param value
   */
  private void setNodeVauleReusePrefix(Document doc, Map<String, String> nsMap, String xpath
      , String value) {
    // A missing node is skipped silently. When the old text has a prefix, only the text before the
    // first ':' is kept. For example, "tns:OP_MSG" with value "X_MSG" becomes "tns:X_MSG", and
    // "OP_MSG" becomes "X_MSG".
    Node node = DomXmlUtils.selectSingleNodeByXpath(doc, nsMap, xpath);
    if (node != null) {
      String oldNodeValue = node.getText();
      if (oldNodeValue != null) {
        String prefix = oldNodeValue.indexOf(":") == -1 ? null
            : oldNodeValue.substring(0, oldNodeValue.indexOf(":"));
        String newNodeValue = prefix == null ? value : (prefix + ":" + value);
        node.setText(newNodeValue);
      }
    }
  }

  /**
   * 替换成新的名称空间
   * @param el
   * @param oldNsUri
   * @param newNsURI
   * @return 被替换的名称空间的前缀,未替换时为null
   */
  private String replaceNamespace(Element el, String oldNsUri, String newNsURI) {
    // Only namespaces declared directly on el are examined, not those on its children or
    // ancestors.
    String prefix = null;
    if (el != null) {
      List<Namespace> declaredNs = el.declaredNamespaces();
      if (declaredNs != null) {
        Iterator<Namespace> nsIters = declaredNs.iterator();
        while (nsIters.hasNext()) {
          Namespace namespace = (Namespace) nsIters.next();

          // A null oldNsUri never matches, so the element is left as is and null is returned.
          if (oldNsUri != null && oldNsUri.equals(namespace.getURI())) {
            prefix = namespace.getPrefix();
            // The replacement reuses the old prefix, so attribute values written as prefix:name
            // continue to resolve to the new URI.
            Namespace newTns = new Namespace(prefix, newNsURI);
            el.remove(namespace);
            el.add(newTns);
          }
        }
      }
    }
    // If several declarations match, the prefix of the last one is returned.
    return prefix;
  }

  /**
   * Runs the generator for one template record looked up by object code and prints each generated
   * path and its content.
   */
  public static void main(String[] args) {
    try {
      TmplCntBean tcb = SVCTemplate.getSvcGenTmplCntBySgObjCode(null, "IAM-iamcehisi");
      RFCServCodeTmpl s = new RFCServCodeTmpl(tcb);
      List<CodeFileBean> res = new ArrayList<CodeFileBean>();
      // paramMap is passed as null. The returned bean is not inspected, so a failed run prints
      // only the files produced before the failure.
      s.generateCode(res, "IAM-iamcehisi", null);
      for (CodeFileBean re : res) {
        System.out.println("==============>"+re.getFileNamePath());
        System.out.println(re.getFileContent());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
