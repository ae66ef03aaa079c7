/*
 * Builds a REST OSB service from XML templates: a business service (.bix), a pipeline (.pipeline)
 * routing to it, and a proxy (.proxy) invoking the pipeline. A static service account (.sa) is
 * added when credentials are given without an account code. Settings come from ocb and
 * obHttpHeaderMap. These are filled in the constructor from tcb, or loaded on first use from
 * stored configuration found by sgObjCode or by deploy-profile code. Generation must run in the
 * order BS, pipeline, proxy, because each reference is the previous file's path minus its suffix.
 * Deploy-profile flags on the BS, pipeline and SA files let editByDeployProfiles pick the matching
 * editor for each.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.OsbTmplCntBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.impl.OsbSVCTemplate;
import com.minedex.dsgc.svcgen.utils.OsbSVCTemplDBUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

public class RestServCodeTmpl extends OsbSVCTemplate {

    private static final String TMPL_ROOT = "tmplfiles/rest/";
    private static final String TMPL_FILE_BS = TMPL_ROOT + "tmpl_rest_bs.xml";
    private static final String TMPL_FILE_PL = TMPL_ROOT + "tmpl_rest_pl.xml";
    private static final String TMPL_FILE_PS = TMPL_ROOT + "tmpl_rest_ps.xml";
    private static final String TMPL_FILE_SA_STATIC = "tmplfiles" + File.separator + "common" + File.separator
            + "static_sa.xml";

    /**
     * Flags stamped on generated files so editByDeployProfiles can route each to its editor. The
     * proxy gets no flag, so it is never re-edited.
     */
    private static final String DEPLOY_PROFILES_BS1 = "TMPL_REST_BS_01";
    private static final String DEPLOY_PROFILES_PL1 = "TMPL_REST_PL_01";
    private static final String DEPLOY_PROFILES_SA1 = "TMPL_REST_SA_01";

    /**
     * Null means configuration is not loaded yet; generateCode and editByDeployProfiles load it on
     * first use.
     */
    public OsbTmplCntBean ocb = null;

    /**
     * Header name to value map that generatePLFiles inserts into the pipeline and editPLByProfiles
     * later rewrites.
     */
    public Map<String, String> obHttpHeaderMap = new HashMap<String, String>();

    public RestServCodeTmpl(TmplCntBean tcb) {
        super("OSB_REST_TMPL", tcb);
        // With a null tcb, ocb stays null and loading is deferred to the first generate or edit
        // call.
        if (tcb != null) {
            ocb = new OsbTmplCntBean();
            covertTcbToOcb(this.tcb, ocb);
            obHttpHeaderMap = this.tcb.getObHeaders();
            // Adds the track-id entry to the headers just taken from tcb; the returned map
            // replaces the field.
            obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
        }
    }

    @Override
    public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode,
            Map<String, Object> paramMap) {
        RtnMsgBean rmb = new RtnMsgBean();

        try {
            // A blank sgObjCode is rejected before anything else, even when ocb was already filled
            // from tcb.
            if (sgObjCode == null || sgObjCode.trim().length() <= 0) {
                rmb.setRtnCodeFailed();
                rmb.setRtnMsg("sgObjCode is null!");
                return rmb;
            }

            // Lazy load: the stored generation id for this object code supplies both the template
            // parameters and the headers.
            if (ocb == null) {
                String svcGenId = getSvcGenIdBySgObjCode(sgObjCode);
                ocb = loadSvcGenTmplCfgParams(svcGenId);
                obHttpHeaderMap = loadSvcGenObHeadersCfgParams(svcGenId);
                obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
            }

            String bsRelativePath = generateBSFiles(generatedFileList);
            // Cuts at the first dot anywhere in the path, e.g. "Proj/Sub/BS_x.bix" gives
            // "Proj/Sub/BS_x". That value is the reference the pipeline routes to.
            String bsRelativePathWithNoSuffix = bsRelativePath.substring(0, bsRelativePath.indexOf("."));
            String plRelativePath = generatePLFiles(generatedFileList, bsRelativePathWithNoSuffix);
            String plRelativePathWithNoSuffix = plRelativePath.substring(0, plRelativePath.indexOf("."));
            // The proxy's own path is returned but not needed here, because nothing refers to the
            // proxy.
            generatePSFiles(generatedFileList, plRelativePathWithNoSuffix);

            rmb.setRtnCodeSuccess();
            rmb.setRtnMsg("generate service success");
        } catch (Exception e) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return rmb;
    }

    @Override
    protected RtnMsgBean editByDeployProfiles(List<CodeFileBean> generatedFileList, String deployProfileCode) {
        RtnMsgBean rmb = new RtnMsgBean();

        try {
            // Same lazy load as in generateCode, but the generation id is found through the
            // deploy-profile code. A null file list fails with an exception reported in the
            // result.
            if (ocb == null) {
                String svcGenId = getSvcGenIdByDeployProfiles(deployProfileCode);
                ocb = loadSvcGenTmplCfgParams(svcGenId);
                obHttpHeaderMap = loadSvcGenObHeadersCfgParams(svcGenId);
                obHttpHeaderMap = addTrackIdInOBHeaders(obHttpHeaderMap);
            }

            Iterator<CodeFileBean> iters = generatedFileList.iterator();
            while (iters.hasNext()) {
                CodeFileBean cfb = iters.next();

                // BS
                if (DEPLOY_PROFILES_BS1.equals(cfb.getDeployProfilesFlag())) {
                    cfb.setFileContent(editBSByProfiles(cfb.getFileContent()));
                }

                // PL
                if (DEPLOY_PROFILES_PL1.equals(cfb.getDeployProfilesFlag())) {
                    cfb.setFileContent(editPLByProfiles(cfb.getFileContent()));
                }

                // SA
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

    private String editBSByProfiles(String fileContent) throws Exception {
        Document doc = DomXmlUtils.parseToXML(fileContent);
        // Resets the endpoint URI to the business service URI from ocb.
        setNodeValue(doc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", ocb.getBsUri());
        return doc.asXML();
    }

    private String editPLByProfiles(String fileContent) throws Exception {

        Document plDoc = DomXmlUtils.parseToXML(fileContent);

        // 修改OB HTTP Header Transport头信息
        if (obHttpHeaderMap != null && obHttpHeaderMap.size() > 0) {
            Iterator<String> keyIter = obHttpHeaderMap.keySet().iterator();
            while (keyIter.hasNext()) {
                String headerName = keyIter.next();
                // Sets values on the pipeline's existing transport headers through
                // setTransportHeaderValue. Unlike generatePLFiles, no new XML text is inserted
                // here.
                setTransportHeaderValue(plDoc, headerName, obHttpHeaderMap.get(headerName));
            }
        }

        return plDoc.asXML();
    }

    private String editSAByProfiles(String fileContent) throws Exception {
        Document doc = DomXmlUtils.parseToXML(fileContent);
        // Rewrites the static credentials with ocb's username and password.
        setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:username", ocb.getUname());
        setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:password", ocb.getPasswd());
        return doc.asXML();
    }

    private String generatePSFiles(List<CodeFileBean> generatedFileList, String psFilesRelativePath) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_PS);
        Document doc = DomXmlUtils.parseToXML(tmplFile);

        // The invoke reference is the pipeline path without suffix. The endpoint URI comes from
        // ocb's proxy URI.
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:coreEntry/ser:invoke/@ref", psFilesRelativePath);
        setNodeValue(doc, "/ser:proxyServiceEntry/ser:endpointConfig/tran:URI/env:value", ocb.getPsUri());

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        // The file name is built from the proxy name with a .proxy suffix and placed under the
        // project and subproject path.
        String psName = getFileFullName(ocb.getPsName(), ".proxy");
        String relativePath = generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), psName, ".proxy");

        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".proxy");
        generatedFileList.add(cfb);

        return relativePath;
    }

    private String generatePLFiles(List<CodeFileBean> generatedFileList, String bsFilesRelativePath) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_PL);
        Document doc = DomXmlUtils.parseToXML(tmplFile);
        // Points the route action at the business service by its suffix-less path.
        setNodeValue(doc,
                "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:service/@ref",
                bsFilesRelativePath);
        // The toSystem assignment gets an XQuery string literal, e.g. provider ABC becomes 'ABC'.
        setNodeValue(doc,
                "/pcon:pipelineEntry/pcon:router/pcon:flow/pcon:route-node/pcon:actions/rcon:route/rcon:outboundTransform/tcon:assign[@varName='toSystem']/tcon:expr/scon:xqueryText",
                "'" + ocb.getProvider() + "'");

        // 修改OB HTTP Header Transport头信息
        if (obHttpHeaderMap != null && obHttpHeaderMap.size() > 0) {
            String headerXmlListStr = generateTransportHeaderXML(doc, obHttpHeaderMap);
            if (headerXmlListStr != null && headerXmlListStr.trim().length() > 0) {
                // The prefix is looked up from the namespace bound to "tcon" in nsMp, so the
                // closing header-set tag is matched whatever prefix the template declares.
                String nsPrefix = DomXmlUtils.getDeclaredNSPrefix(doc, nsMp.get("tcon"));
                String locateStr = "</" + nsPrefix + ":header-set>";
                String docStrCnt = doc.asXML();
                // The header XML text is spliced in right after the closing header-set tag.
                int insertIdx = docStrCnt.indexOf(locateStr) + locateStr.length();
                docStrCnt = docStrCnt.substring(0, insertIdx) + headerXmlListStr + docStrCnt.substring(insertIdx);
                // Reparsing turns the spliced text back into nodes, so the final serialization
                // includes it and fails if the text is not well-formed.
                doc = DomXmlUtils.parseToXML(docStrCnt);
            }
        }
        
        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        String plName = getFileFullName(ocb.getPlName(), ".pipeline");
        String relativePath = generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), plName, ".pipeline");

        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".pipeline");
        // Marks the pipeline for editPLByProfiles.
        cfb.setDeployProfilesFlag(DEPLOY_PROFILES_PL1);
        generatedFileList.add(cfb);

        return relativePath;
    }

    private String generateBSFiles(List<CodeFileBean> generatedFileList) throws Exception {
        String tmplFile = getTmplFileContent(TMPL_FILE_BS);
        Document doc = DomXmlUtils.parseToXML(tmplFile);
        setNodeValue(doc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", ocb.getBsUri());

        // Also supplies the stem of the service-account file name below.
        String bsName = getFileFullName(ocb.getBsName(), ".bix");

        String saFilePath = null;
        // When tcb exists, its account code wins, even if null, and ocb's code is not consulted.
        String saCode = tcb != null ? tcb.getSaCode() : ocb.getSaCode();
        // Three cases. An account code looks up the existing account file path. Otherwise, a
        // non-blank username and password generate a new static account file. With neither, no
        // account is referenced and no authentication XML is added.
        if (saCode != null) {
            saFilePath = OsbSVCTemplDBUtils.getSaCmptFilePathBySaCode(saCode);
        } else if (ocb.getUname() != null && ocb.getUname().trim().length() > 0 && ocb.getPasswd() != null
                && ocb.getPasswd().trim().length() > 0) {
            String saTmplFile = getTmplFileContent(TMPL_FILE_SA_STATIC);
            Document saDoc = DomXmlUtils.parseToXML(saTmplFile);
            setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:username", ocb.getUname());
            setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:password", ocb.getPasswd());

            CodeFileBean saCfb = new CodeFileBean();
            saCfb.setFileContent(saDoc.asXML());
            saCfb.setFileSuffix(".sa");
            saCfb.setDeployProfilesFlag(DEPLOY_PROFILES_SA1);
            // The account file shares the BS stem, e.g. "BS_x.bix" gives "BS_x" and then a .sa
            // name, under the same project and subproject.
            String saFileName = getFileFullName(bsName.substring(0, bsName.indexOf(".")), ".sa");
            saCfb.setFileNamePath(
                    generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), saFileName, ".sa"));
            generatedFileList.add(saCfb);
            // The generated account's path becomes the reference inserted into the BS.
            saFilePath = saCfb.getFileNamePath();
        }

        if (saFilePath != null && saFilePath.trim().length() > 0) {
            String bsContent = doc.asXML();
            String httpNsPrefix = DomXmlUtils.getDeclaredNSPrefix(doc, "http://www.bea.com/wli/sb/transports/http");
            // The account reference is the account path up to its first dot.
            String accountRef = "<" + httpNsPrefix + ":service-account ref=\""
                    + saFilePath.substring(0, saFilePath.indexOf(".")) + "\"/>";
            String insertXmlStr = "\n                <" + httpNsPrefix
                    + ":outbound-authentication xsi:type=\"http:HttpBasicAuthenticationType\"/>\n                "
                    + accountRef;
            String insertLocateStr = "</" + httpNsPrefix + ":connection-timeout>";
            // The basic-authentication element and the account reference are inserted as text
            // right after the HTTP connection-timeout closing tag. The HTTP prefix is the one the
            // BS template declares.
            int insertIdx = bsContent.indexOf(insertLocateStr) + insertLocateStr.length();
            bsContent = bsContent.substring(0, insertIdx) + insertXmlStr + bsContent.substring(insertIdx);
            // Reparsing makes the inserted elements part of the document that is serialized below.
            doc = DomXmlUtils.parseToXML(bsContent);
        }

        CodeFileBean cfb = new CodeFileBean();
        cfb.setFileContent(doc.asXML());
        String relativePath = generateFileRelativePath(ocb.getProjName(), ocb.getSubProjName(), bsName, ".bix");
        cfb.setFileNamePath(relativePath);
        cfb.setFileSuffix(".bix");
        // Marks the BS for editBSByProfiles.
        cfb.setDeployProfilesFlag(DEPLOY_PROFILES_BS1);
        generatedFileList.add(cfb);

        return relativePath;
    }
}
