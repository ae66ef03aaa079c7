/*
 * Generates the OSB artifacts for a service that merges records into a database through a DB
 * adapter, filling XML templates from tmplfiles/dbmerge/ and adding each result to the caller's
 * list as a CodeFileBean. generateCode derives the adapter, port type and binding names, then runs
 * the steps in a fixed order: table XSD, output XSD, JCA WSDL, mapping, JCA, concrete WSDL, proxy
 * WSDL, business service and pipeline, then optional SOAP and REST proxies (the REST proxy with a
 * WADL). Each step passes the file name or suffix-stripped path it returns to later steps as a
 * reference. The instance fields hold the derived names and the template namespaces that
 * generateJCAWsdlFile records, so that step must run before the concrete WSDL, proxy WSDL,
 * pipeline and WADL steps. Failures come back as errors in the returned RtnMsgBean and are not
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
 * Holds per-call state in instance fields that generateCode fills before any step runs, so one
 * instance should not serve overlapping generations.
 */
public class DBMergeServCodeTmpl extends DBServCodeTmpl {

    /**
     * Every template path below is built from this root, so moving the template folder means
     * changing only this value.
     */
    private static final String TMPL_ROOT="tmplfiles/dbmerge/";

    private static final String TMPL_FILE_BS=TMPL_ROOT+"tmpl_db_merge_bs.xml";

    private static final String TMPL_FILE_PL=TMPL_ROOT+"tmpl_db_merge_pl.xml";

    private static final String TMPL_FILE_PS_REST=TMPL_ROOT+"tmpl_db_merge_ps_rest.xml";

    private static final String TMPL_FILE_PS_SOAP=TMPL_ROOT+"tmpl_db_merge_ps_soap.xml";

    private static final String TMPL_FILE_JCA=TMPL_ROOT+"tmpl_db_merge_jca.xml";

    private static final String TMPL_FILE_CONCRETE_WSDL=TMPL_ROOT+"tmpl_db_merge_concrete_wsdl.xml";

    private static final String TMPL_FILE_WSDL=TMPL_ROOT+"tmpl_db_merge_wsdl.xml";
    
    private static final String TMPL_FILE_WADL=TMPL_ROOT+"tmpl_db_merge_wadl.xml";

    private static final String TMPL_FILE_OUT_XSD=TMPL_ROOT+"tmpl_db_merge_out_xsd.xml";

    private static final String TMPL_FILE_PS_WSDL=TMPL_ROOT+"tmpl_db_merge_ps_wsdl.xml";



    /**
     * The content bean is kept by the parent as tcb and supplies every user input read here:
     * service name, directories, URIs, provider and text attributes.
     */
    public DBMergeServCodeTmpl(TmplCntBean tcb) {
        super("OSB_DB_TMPL", tcb);

    }

    /**
     * Set by getAdapterName() at the start of each generateCode call and used as the base for the
     * port type, the binding and most file names; e.g. adapter X gives X_ptt, X_ptt-binding,
     * X.wsdl and X_db.jca.
     */
    private String adapterName = null;

    /**
     * Written into the JCA WSDL, the JCA file and the concrete WSDL binding type, and also
     * substituted into the proxy WSDL, so all of them name the same port type.
     */
    private String portTypeName = null;

    private String dbOper = null;

    private String sqlCode = null;

    /**
     * The binding name set in the concrete WSDL must match the one referenced by the business
     * service, pipeline and proxies, which all read this field.
     */
    private String bindName = null;

    /**
     * Template target namespace, saved by generateJCAWsdlFile before it is overwritten; it stays
     * null until that step runs, and String.replace would then throw NullPointerException in the
     * later text-replacing steps.
     */
    private String oldTargetNs =null;

    /**
     * Template schema import namespace, saved by generateJCAWsdlFile; the pipeline, proxy WSDL and
     * WADL steps replace it with xsdNs in their template text.
     */
    private String oldXsdNs = null;


    /**
     * 生成osb 服务代码
     *
     * @param generatedFileList 生成信息传递给前台
     * @param sgObjCode         目标代码
     * @param paramMap          参数
     */
    @Override
    public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode, Map<String, Object> paramMap) {
        // Starts as success; each rejected input or caught exception switches it to an error, and
        // the method always returns it.
        RtnMsgBean rmb = RtnMsgBean.initSuccess();
        try {
            // A null or whitespace-only code stops here before any file is generated.
            if (sgObjCode == null || sgObjCode.trim().length() <= 0) {

                rmb.error("sgObjCode is null!");
            } else {
                // The service name code is required because it names the business service,
                // pipeline, proxy WSDL and proxies.
                if (tcb.getServNameCode() != null) {
                    dbOper = tcb.getTextAttr2();
                    sqlCode = tcb.getTextAttr3();

                    // Names are derived once here and shared through fields by every step below.
                    adapterName= getAdapterName();
                    portTypeName = adapterName+"_ptt";
                    bindName = portTypeName+"-binding";

                    // Both attributes must be non-null before any file is generated; otherwise
                    // only an error message is set and the list is left untouched.
                    if( tcb.getTextAttr1()!=null && tcb.getTextAttr2()!=null ){
                        //step 01 : xsd
                        String xsdFileName = generateXSDFile(generatedFileList);

                        // The input and output schema names are returned as bare file names,
                        // because the WSDL and WADL reference them relative to the shared service
                        // directory.
                        String outXsdFileName = generateOutputXSDFile(generatedFileList);

                        //step 02 wsdl jca-wsdl
                        String wsdlFileName = adapterName+".wsdl";
                        // Must run before the steps after it: it records oldTargetNs and oldXsdNs,
                        // which later steps use. Its returned path is not used; the bare
                        // wsdlFileName is passed on instead.
                        generateJCAWsdlFile(generatedFileList,xsdFileName,wsdlFileName);

                        //step 03 mapping
                        String mappingFileName = generateMappingFile(generatedFileList);

                        //step 04 jca
                        String jcaFilePath = generateJcaFile(generatedFileList,wsdlFileName,mappingFileName);

                        //step 05 concrete-wsdl
                        String concreteWsdlFilePath
                                = generateConcreteWsdlFile(generatedFileList, wsdlFileName);

                        //step 06 ps-wsdl
                        String psWsdlFilePath = generatePSWsdlFile(generatedFileList, xsdFileName, outXsdFileName);

                        //step 07 bs.bix
                        String bsName =  getFileFullName(tcb.getServNameCode(), ".bix");
                        // Cuts at the first dot, e.g. a/b/X-concrete.wsdl becomes a/b/X-concrete,
                        // which is the reference form the business service expects. If a directory
                        // name contains a dot the cut happens there, and if there is no dot,
                        // substring(0,-1) throws and the catch reports it.
                        String concreteWsdlPathNoSuffix = concreteWsdlFilePath.substring(0, concreteWsdlFilePath.indexOf("."));
                        String bsFilePath = generateBSFile(generatedFileList,bsName,concreteWsdlPathNoSuffix,jcaFilePath,mappingFileName);

                        // The bare BS name without suffix becomes the pipeline's route node name,
                        // and the suffix-stripped path becomes its route target.
                        String bsNameNoSuffix = bsName.substring(0,bsName.indexOf("."));
                        String bsFilePathNoSuffix = bsFilePath.substring(0,bsFilePath.indexOf("."));
                        String psWsdlFilePathNoSuffix = psWsdlFilePath.substring(0,psWsdlFilePath.indexOf("."));

                        //step 08 pipeline
                        String plFilePath = generatePLFiles(generatedFileList,bsNameNoSuffix,bsFilePathNoSuffix,psWsdlFilePathNoSuffix);

                        //step 09 proxy soap
                        String plFilePathNoSuffix = plFilePath.substring(0,plFilePath.indexOf("."));
                        // A SOAP proxy is written only when a SOAP URI is given; with neither URI
                        // set, the pipeline is produced without any proxy.
                        if( tcb.getPsUri() !=null &&tcb.getPsUri().length()>0 ){
                            generateSoapPSFiles(generatedFileList,plFilePathNoSuffix,psWsdlFilePathNoSuffix);
                        }

                        // The REST proxy is independent of the SOAP one, so both, either or
                        // neither can be generated in one call.
                        if(tcb.getPsUri1()!=null && tcb.getPsUri1().length()>0 ){

                            // The REST proxy and its WADL are named from the service code plus
                            // RestPS, which keeps the REST proxy file name distinct from the SOAP
                            // proxy's.
                            String restPsName = tcb.getServNameCode()+"RestPS";
                            String wadlFilePath = generateWADLFIle(generatedFileList,restPsName,xsdFileName,outXsdFileName);

                            String wadlFilePathNoSuffix = wadlFilePath.substring(0,wadlFilePath.indexOf("."));

                            //add proxy
                            generateRestPSFile(generatedFileList,restPsName,psWsdlFilePathNoSuffix,plFilePathNoSuffix,wadlFilePathNoSuffix);

                        }


                    }else{
                        rmb.error("sap 连接信息不能为空!");
                    }
                } else {
                    rmb.error("接口名称不能为空!");
                }
            }

        } catch (Exception e) {
            // Any exception, including one from the substring calls above, turns into an error
            // result. Files added to the list before the failure stay in it.
            rmb.error(e);
            DSGCLogger.error("DSGC_SVCGEN",e, "rfc generate failed!");
        }

        return rmb;
    }


    /**
     * The schema content comes from the inherited buildXSD using xsdNs; the file is named
     * <adapter>_table.xsd and only the bare name is returned.
     */
    private String generateXSDFile(List<CodeFileBean> generatedFileList) throws Exception {
        //xsd
        String xsdFileCnt = this.buildXSD(this.xsdNs);
        String xsdFileName = adapterName+"_table"+ ".xsd";
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(xsdFileCnt);
        cfb.setFileSuffix(".xsd");
        String xsdFilePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), xsdFileName, ".xsd");
        cfb.setFileNamePath(xsdFilePath);
        generatedFileList.add(cfb);
        return xsdFileName;
    }

    /**
     * The output schema is template text with only its namespace changed, not a schema built from
     * table metadata.
     */
    private String generateOutputXSDFile(List<CodeFileBean> generatedFileList) throws Exception {
        //xsd
        String tmplFile = getTmplFileContent(TMPL_FILE_OUT_XSD);//模板文件

        //改名称空间
        Document xsdDoc = DomXmlUtils.parseToXML(tmplFile);
        // The template's own target namespace is read from the root element's attribute so the
        // replacement below needs no hard-coded value.
        String targetNs = getNodeValue(xsdDoc,"/*[1]/@targetNamespace");
        // A plain text replace changes every occurrence of the old namespace in the file,
        // including prefix declarations and references, not only the root attribute.
        tmplFile = tmplFile.replace(targetNs,xsdNs);

        String xsdFileName = adapterName+"_out"+ ".xsd";
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(tmplFile);
        cfb.setFileSuffix(".xsd");
        String xsdFilePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), xsdFileName, ".xsd");
        cfb.setFileNamePath(xsdFilePath);
        generatedFileList.add(cfb);
        return xsdFileName;
    }

    /**
     * 生成jca-wsdl 文件
     * @param generatedFileList
     * @param xsdFileName
     * @param wsdlFileName
     * @return 文件相对路径
     * @throws Exception
     */
    public String generateJCAWsdlFile(List<CodeFileBean> generatedFileList,
                                      String xsdFileName, String wsdlFileName) throws Exception {

        //使用xml方式进行wsdl的修改

        //获取模板文件内容
        String tmplFile = getTmplFileContent(TMPL_FILE_WSDL);

        // The template is parsed twice: dom4j for edits, and WSDLDocument only to read the WSDL
        // and SOAP namespace URIs and the original target namespace.
        Document doc = DomXmlUtils.parseToXML(tmplFile);

        WSDLDocument wd = new WSDLDocument(tmplFile);

        // Prefixes for the XPath expressions below. The wsdl and soap URIs come from the template
        // itself, so the expressions match whatever WSDL namespace the template uses.
        Map<String, String> wsdlNs = new HashMap<String, String>();
        wsdlNs.put("wsdl", wd.getWSDLNamespaceURI());
        wsdlNs.put("xsd", "http://www.w3.org/2001/XMLSchema");
        wsdlNs.put("plt", "http://schemas.xmlsoap.org/ws/2003/05/partner-link/");
        wsdlNs.put("soap", wd.getSOAPNamespaceURI());

        //修改名称
        DomXmlUtils.setNodeTxtValue(doc, wsdlNs, "/wsdl:definitions/@name", adapterName);
        //记录原名称空间
        oldTargetNs = wd.getDefinitions().getTargetNamespaceURI();
        //修改itf-ns
        DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
                "/wsdl:definitions/@targetNamespace",itfNs);
        //修改xsd-ns
        oldXsdNs = DomXmlUtils.getSingleNodeValue(doc, wsdlNs,
                "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace");
        // The old import namespace has already been saved to oldXsdNs in the statement above, so
        // overwriting it here loses nothing the later steps need.
        DomXmlUtils.setNodeTxtValue(doc, wsdlNs,
                "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@namespace", this.xsdNs);
        // schemaLocation is set to a bare file name, which resolves only because the XSD is
        // written to the same projDir/servDir as this WSDL.
        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import/@schemaLocation", xsdFileName);
        //替换所有xsd和itf
        replaceNamespace(doc.getRootElement(),oldTargetNs,itfNs);
        // After the targeted attribute edits, the inherited replaceNamespace changes the remaining
        // occurrences of the two saved template namespaces in the tree under the root.
        replaceNamespace(doc.getRootElement(),oldXsdNs,xsdNs);

        // The partner link type and role names are derived from the adapter name, e.g. X_plt and
        // X_role.
        String partnerLineTypeName = adapterName + "_plt";
        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/plt:partnerLinkType/@name",
                partnerLineTypeName);

        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/plt:partnerLinkType/plt:role/@name",
                adapterName+"_role");

        //修改porttype
        setNodeVauleReusePrefix(doc,wsdlNs,
                "/wsdl:definitions/plt:partnerLinkType/plt:role/plt:portType/@name",
                portTypeName);




        //修改入参
        String oldInputMsg = DomXmlUtils.getSingleNodeValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:input/@message");
        // The message attribute is a qualified name, so the prefix is stripped before it is used
        // as a @name predicate, e.g. tns:InMsg becomes InMsg. An unprefixed value is used as it
        // is.
        if( oldInputMsg.indexOf(":") !=-1 ){
            oldInputMsg = oldInputMsg.substring(oldInputMsg.indexOf(":")+1);
        }
        // The same expression is used in the proxy WSDL and WADL steps, so all three files name
        // the same root element.
        String newInputElemnt = covertDBNameToJavaName(this.masterTblName,true)+"Collection";
        // Both part edits select the message by its old name, so they must run before the message
        // itself is renamed below.
        setNodeVauleReusePrefix(doc,wsdlNs,
                "/wsdl:definitions/wsdl:message[@name='"+oldInputMsg+"']/wsdl:part/@element",newInputElemnt);

        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:message[@name='"+oldInputMsg+"']/wsdl:part/@name",newInputElemnt);

        // The message is renamed last, to <element>_msg; the portType input reference is then
        // pointed at that new name so the two stay consistent.
        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:message[@name='"+oldInputMsg+"']/@name",newInputElemnt+"_msg");


        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:portType/@name",portTypeName);

        setNodeVauleReusePrefix(doc,wsdlNs,
                "/wsdl:definitions/wsdl:portType/wsdl:operation/wsdl:input/@message",newInputElemnt+"_msg");

        // The edited dom4j tree is serialized, so the content reflects every change made above.
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        cfb.setFileSuffix(".wsdl");
        String filePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), wsdlFileName, ".wsdl");
        cfb.setFileNamePath(filePath);
        generatedFileList.add(cfb);

        // Returns the relative path, although generateCode passes on the bare file name instead.
        return filePath;
    }

    /**
     * The mapping content comes from the inherited buildMapping; the bare name
     * <adapter>-or-mappings.xml is returned because both the JCA file and the business service
     * reference it by name.
     */
    public String generateMappingFile(List<CodeFileBean> generatedFileList) throws Exception {
        String mappingFileCnt = this.buildMapping();
        String fileName = adapterName+"-or-mappings"+".xml";
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(mappingFileCnt);
        cfb.setFileSuffix(".xml");
        String filePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), fileName, ".xml");
        cfb.setFileNamePath(filePath);
        generatedFileList.add(cfb);
        return fileName;
    }

    public String generateJcaFile(List<CodeFileBean> generatedFileList,String jcaWsdlFileName,String mappingFileName) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_JCA);//模板文件

        Document doc = DomXmlUtils.parseToXML(tmplFile);

        // The JCA file is named <adapter>_db.jca; generateCode later strips its suffix for the
        // business service's jca-file reference.
        String jcaFileName = adapterName+"_db"+".jca";

        Map<String, String> jcaNs = new HashMap<>();
        // Only the jca prefix is registered, because every edited path lies in that namespace.
        jcaNs.put("jca", "http://platform.integration.oracle/blocks/adapter/fw/metadata");
        //修改属性
        //adapter-config
        DomXmlUtils.setNodeTxtValue(doc,jcaNs,"/jca:adapter-config/@name",adapterName);
        // wsdlLocation receives the bare JCA WSDL name, so the two files must share a directory.
        DomXmlUtils.setNodeTxtValue(doc,jcaNs,"/jca:adapter-config/@wsdlLocation",jcaWsdlFileName);
        //endpoint-interaction
        DomXmlUtils.setNodeTxtValue(doc,jcaNs,"/jca:adapter-config/jca:endpoint-interaction/@portType",this.portTypeName);
        //interaction-spec
        DomXmlUtils.setNodeTxtValue(doc,jcaNs,
                "/jca:adapter-config/jca:endpoint-interaction/jca:interaction-spec/jca:property[@name='DescriptorName']/@value",
                getMappingClassName(this.masterTblName));
        // The DescriptorName and MappingsMetaDataURL values set here are also written into the
        // business service's outbound properties, and the two sets must agree.
        DomXmlUtils.setNodeTxtValue(doc,jcaNs,
                "/jca:adapter-config/jca:endpoint-interaction/jca:interaction-spec/jca:property[@name='MappingsMetaDataURL']/@value",
                mappingFileName);

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        cfb.setFileSuffix(".jca");
        String jcaFilePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), jcaFileName, ".jca");
        cfb.setFileNamePath(jcaFilePath);
        // The deploy profile flag marks this entry for later handling by whatever consumes the
        // list; the business service gets its own flag.
        cfb.setDeployProfilesFlag("TMPL_DB_JCA_01");
        generatedFileList.add(cfb);
        return jcaFilePath;
    }

    public String generateConcreteWsdlFile(List<CodeFileBean> generatedFileList, String jcaWsdlFileName) throws Exception {
        String concreteWsdlFileName = adapterName+"-concrete"+".wsdl";
        //生成模版内容
        String tmplFile = getTmplFileContent(TMPL_FILE_CONCRETE_WSDL);//模板文件
        Document doc = DomXmlUtils.parseToXML(tmplFile);

        Map<String,String> wsdlNs = new HashMap<>();
        // The WSDL namespace is taken from the template's root element, not fixed, so the XPaths
        // match the template as written.
        wsdlNs.put("wsdl",doc.getRootElement().getNamespaceURI());
        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/@targetNamespace",itfNs);

        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/@name",adapterName+"-concrete");

        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:import/@location",jcaWsdlFileName);

        // The import namespace must equal the JCA WSDL's new targetNamespace (itfNs) for the
        // imported port type to resolve.
        DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                "/wsdl:definitions/wsdl:import/@namespace",itfNs);

        //过滤绑定对象
        Node bindingNode = DomXmlUtils.selectSingleNodeByXpath(doc,wsdlNs,"/wsdl:definitions/wsdl:binding");
        // Stays null when the template has no binding element; the file is then written with only
        // the name and import edits.
        String portTypePrefix=null;
        if( bindingNode !=null){
            Element bindingEl = (Element)bindingNode;
            // The namespace replacement on the binding returns a prefix, which qualifies the
            // binding type below.
            portTypePrefix = replaceNamespace(bindingEl,oldTargetNs,itfNs);
            String bindingNameValue = this.bindName;
            // With prefix tns and port type X_ptt the type becomes tns:X_ptt; a null prefix leaves
            // it unqualified.
            String bindingTypeValue = portTypePrefix==null?this.portTypeName:portTypePrefix+":"+this.portTypeName;

            DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                    "/wsdl:definitions/wsdl:binding/@name",bindingNameValue);
            DomXmlUtils.setNodeTxtValue(doc,wsdlNs,
                    "/wsdl:definitions/wsdl:binding/@type",bindingTypeValue);

        }

        //保存文件
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        cfb.setFileSuffix(".wsdl");
        String filePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), concreteWsdlFileName, ".wsdl");
        cfb.setFileNamePath(filePath);
        generatedFileList.add(cfb);

        return filePath;
    }


    /**
     * 生成ps-wsdl
     * @param generatedFileList
     * @param dbXsdFileName
     * @param outXsdFileName
     * @return
     */
    public String generatePSWsdlFile(List<CodeFileBean> generatedFileList,
                       String dbXsdFileName,String outXsdFileName) {
        // Unlike the JCA WSDL, this file is edited as plain text, replacing literal tokens that
        // must appear verbatim in the template.
        String rootElementName = covertDBNameToJavaName(this.masterTblName,true)+"Collection";
        String wsdlCnt = getTmplFileContent(TMPL_FILE_PS_WSDL);

        // Relies on oldTargetNs and oldXsdNs from generateJCAWsdlFile; if that step had not run,
        // these replace calls would throw NullPointerException.
        wsdlCnt = wsdlCnt.replace(oldTargetNs,itfNs);
        wsdlCnt = wsdlCnt.replace(oldXsdNs,xsdNs);
        //修改元素名称
        wsdlCnt = wsdlCnt.replace("TmplMasterCollection",rootElementName);
        //修改porttype
        wsdlCnt = wsdlCnt.replace("MergeDBAdapter_ptt",portTypeName);
        //修改input-xsd文件名称
        wsdlCnt = wsdlCnt.replace("MergeDBAdapter_table.xsd",dbXsdFileName);
        //修改output-xsd文件名称
        wsdlCnt = wsdlCnt.replace("MergeOutput.xsd",outXsdFileName);

        // Named <service code>WSDL.wsdl; its suffix-stripped path becomes the binding WSDL for the
        // pipeline and both proxies.
        String fileName = tcb.getServNameCode()+"WSDL"+ ".wsdl";

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(wsdlCnt);
        cfb.setFileSuffix(".wsdl");
        String filePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), fileName, ".wsdl");
        cfb.setFileNamePath(filePath);
        generatedFileList.add(cfb);

        return filePath;
    }

    /**
     * The business service ties the concrete WSDL binding, the JCA file and the mapping file
     * together; it takes suffix-stripped paths for its references.
     */
    public String generateBSFile(List<CodeFileBean> generatedFileList, String bsName
            ,String concreteWsdlPathNoSuffix,String jcaFilePath,String mappingFileName) throws Exception {

        // tmpl_file content
        String tmplFile = getTmplFileContent(TMPL_FILE_BS);

        // setNodeValue is given prefixed XPaths with no namespace map, so it must resolve the
        // bcon, con, tran and jca prefixes itself.
        Document doc = DomXmlUtils.parseToXML(tmplFile);

        //修改concrete-wsdl
        setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:wsdl/@ref",concreteWsdlPathNoSuffix);
        //修改binding节点
        setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:name",bindName);
        // The binding name and namespace must match the binding written into the concrete WSDL
        // (bindName in itfNs).
        setNodeValue(doc, "/bcon:businessServiceEntry/bcon:coreEntry/bcon:binding/con:binding/con:namespace",itfNs);
        //jca-file 节点
        String jcaFilePathWithNoSuffix = jcaFilePath.substring(0,jcaFilePath.indexOf("."));
        // The JCA path is stripped at its first dot, the same way generateCode strips the other
        // paths.
        setNodeValue(doc,"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:jca-file/@ref",jcaFilePathWithNoSuffix);
        //adpater-name
        setNodeValue(doc,"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:adapter-name",adapterName);
        //outbound-properties
        setNodeValue(doc,"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'DescriptorName']/jca:value",getMappingClassName(this.masterTblName));
        // Repeats the descriptor and mapping values already set in the JCA file, so both places
        // must change together.
        setNodeValue(doc,"/bcon:businessServiceEntry/bcon:endpointConfig/tran:provider-specific/jca:outbound-properties/jca:operation-properties/jca:spec-properties/jca:property[jca:name = 'MappingsMetaDataURL']/jca:value",mappingFileName);


        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());

        // The returned path includes .bix; generateCode strips it for the pipeline route.
        String relativePath = generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), bsName, ".bix");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".bix");
        cfb.setDeployProfilesFlag("TMPL_DB_BS_01");
        generatedFileList.add(cfb);
        return relativePath;

    }

    private String generatePLFiles(List<CodeFileBean> generatedFileList
            ,String bsNameWithNoSuffix ,String bsRelativePathWithNoSuffix,String psWsdlFilePathNoSuffix) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_PL);//模板文件
        // The schema namespace is replaced in the raw text before parsing, so references inside
        // the pipeline's transformation text are updated too.
        tmplFile = tmplFile.replace(oldXsdNs,xsdNs);

        Document doc = DomXmlUtils.parseToXML(tmplFile);

        // Binds the pipeline to the proxy WSDL with the same binding name and namespace the
        // proxies use.
        setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:name", bindName);
        setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:binding/pcon:namespace", itfNs);
        setNodeValue(doc, "/pcon:pipelineEntry/pcon:coreEntry/pcon:binding/pcon:wsdl/@ref", psWsdlFilePathNoSuffix);
        //修改 bs相关
        setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/@name", bsNameWithNoSuffix);
        setNodeValue(doc, "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref", bsRelativePathWithNoSuffix);

        // The provider is wrapped in single quotes so the XQuery assigned to toSystem is a string
        // literal, e.g. ERP becomes 'ERP'.
        setNodeValue(doc,"/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText","'"+tcb.getProvider()+"'");

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());

        String plName = this.getFileFullName(tcb.getServNameCode(), ".pipeline");
        String relativePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), plName, ".pipeline");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".pipeline");
        generatedFileList.add(cfb);

        return relativePath;
    }

    /**
     * The SOAP proxy invokes the pipeline and binds to the same proxy WSDL and binding the
     * pipeline uses; its returned path is not used by generateCode.
     */
    private String generateSoapPSFiles(List<CodeFileBean> generatedFileList,
                                      String plRelativePathWithNoSuffix,
                                       String psWsdlFilePathNoSuffix) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_PS_SOAP);
        Document doc = DomXmlUtils.parseToXML(tmplFile);

        setNodeValue(doc,"/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref",plRelativePathWithNoSuffix);
        //binding
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name",bindName);
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace",itfNs);
        //wsdl
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref",psWsdlFilePathNoSuffix);

        //uri
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value",tcb.getPsUri());

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());

        // The SOAP proxy is named from the service code, unlike the REST proxy, which is named
        // from restPsName.
        String psName = this.getFileFullName(tcb.getServNameCode(), ".proxy");
        String relativePath = this.generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), psName, ".proxy");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".proxy");
        generatedFileList.add(cfb);

        return relativePath;
    }

    /**
     * Applies the same namespace and token replacements as generatePSWsdlFile, so the WADL's
     * schema and element references match the proxy WSDL's.
     */
    private String generateWADLFIle(List<CodeFileBean> generatedFileList,String restPsName,String dbXsdFileName,String outXsdFileName) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_WADL);
        //修改名称空间
        tmplFile = tmplFile.replace(oldTargetNs,itfNs);
        tmplFile = tmplFile.replace(oldXsdNs,xsdNs);
        //修改元素名称
        tmplFile = tmplFile.replace("TmplMasterCollection",covertDBNameToJavaName(this.masterTblName,true)+"Collection");
        //修改input-xsd文件名称
        tmplFile = tmplFile.replace("MergeDBAdapter_table.xsd",dbXsdFileName);
        //修改output-xsd文件名称
        tmplFile = tmplFile.replace("MergeOutput.xsd",outXsdFileName);


        Document doc = DomXmlUtils.parseToXML(tmplFile);
        // Two values are set: the doc text gets the service code and its title gets the REST proxy
        // name.
        setNodeValue(doc, "/wadl:application/wadl:doc", tcb.getServNameCode());
        setNodeValue(doc, "/wadl:application/wadl:doc/@title", restPsName);

        // The WADL file is named from the service code, while the REST proxy that references it is
        // named from restPsName.
        String wadlFullName = getFileFullName(tcb.getServNameCode(), ".wadl");

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());

        String relativePath = generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), wadlFullName, ".wadl");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".wadl");
        generatedFileList.add(cfb);
        return relativePath;

    }

    /**
     * The REST proxy binds to the same proxy WSDL and binding as the SOAP proxy, adds the WADL
     * reference and invokes the same pipeline.
     */
    public String generateRestPSFile(List<CodeFileBean> generatedFileList,String restPSName,
                                    String psWsdlFilePathNoSuffix ,String plFilePathNoSuffix,String wadlFilePathNoSuffix) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_PS_REST);

        Document doc = DomXmlUtils.parseToXML(tmplFile);

        //wsdl
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wsdl/@ref",psWsdlFilePathNoSuffix);
        //binding
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:name",bindName);
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:binding/con:namespace", itfNs);
        //wadl
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:binding/con:wadl/@ref", wadlFilePathNoSuffix);
        // Both proxies invoke this one pipeline, so a change to routing applies to SOAP and REST
        // callers alike.
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref", plFilePathNoSuffix);

        // Uses the second URI (psUri1), the same value whose presence made generateCode call this
        // method.
        setNodeValue(doc,"/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value",tcb.getPsUri1());

        String restPsFullName = getFileFullName(restPSName, ".proxy");

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());

        String relativePath = generateFileRelativePath(tcb.getProjDir(),
                tcb.getServDir(), restPsFullName, ".proxy");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".proxy");
        generatedFileList.add(cfb);

        return relativePath;

    }
}
