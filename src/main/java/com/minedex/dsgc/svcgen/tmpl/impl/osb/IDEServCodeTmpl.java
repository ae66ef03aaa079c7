/*
 * Gathers existing service files from the version-control repository into the generated file list,
 * and then rewrites business-service endpoint URIs from a customization XML. generateCode reads a
 * list of repository paths from paramMap. When the "resolveDenpendencies" flag is "Y", it first
 * expands that list with resolveAllDependenciesFiles, which recurses through
 * resolveFileDependenciesFiles. The content of each path is then fetched through vcon and wrapped
 * in a CodeFileBean. Later, editByDeployProfiles patches only the .bix entries of that list. Both
 * public steps catch every exception and report it as a failed RtnMsgBean with the stack trace as
 * the message.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.team.VersionController;
import com.minedex.dsgc.svcgen.team.VersionControllerFactory;
import com.minedex.dsgc.svcgen.tmpl.impl.OsbSVCTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

public class IDEServCodeTmpl extends OsbSVCTemplate {

    /**
     * Key in paramMap whose value must be a List of repository file paths.
     */
    public static final String PARAM_TO_RESOLVE_LIST = "TO_RESOLVE_LIST";
    /**
     * Shared repository accessor; both file collection and dependency resolution read content
     * through it.
     */
    public VersionController vcon = VersionControllerFactory.getInstance();

    public IDEServCodeTmpl(TmplCntBean tcb) {
        super("OSB_IDE_TMPL", tcb);
    }
    
    @Override
    public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList,
            String sgObjCode, Map<String, Object> paramMap) {
        RtnMsgBean rmb = new RtnMsgBean();
        try {
            if (generatedFileList == null) {
                generatedFileList = new ArrayList<CodeFileBean>();
            }
            Object listObj = paramMap.get(PARAM_TO_RESOLVE_LIST);
            // A value that is not a List fails this cast and is reported as a failure. A missing
            // value succeeds with no files when resolving, but fails with a NullPointerException
            // otherwise.
            List<String> fileList = (List<String>)listObj;
            
            String resolveDenpendencies = (String)paramMap.get("resolveDenpendencies");
            
            List<String> resolvedList = new ArrayList<String>();
            // Only the exact string "Y" triggers resolution; any other value uses the list as
            // given, duplicates included.
            if ("Y".equals(resolveDenpendencies)) {
                resolveAllDependenciesFiles(resolvedList, fileList);
            } else {
                resolvedList = fileList;
            }

            // Each path is fetched from the repository again here, even if resolution already read
            // it. When resolution is off, paths with no content are kept with null content.
            Iterator<String> itrs = resolvedList.iterator();
            while (itrs.hasNext()) {
                CodeFileBean cfb = new CodeFileBean();
                String fileNamePath = itrs.next();
                String fileContent = vcon.getFileContentFromRepo(fileNamePath);
                cfb.setFileNamePath(fileNamePath);
                cfb.setFileContent(fileContent);
                cfb.setFileSuffix(DFileUtils.getFileSuffixInFileName(fileNamePath));
                generatedFileList.add(cfb);
            }

            rmb.setRtnCodeSuccess();
            rmb.setRtnMsg("执行成功！");
        } catch (Exception e) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return rmb;
    }
    
    /**
     * Depth-first expansion: a file is added before its dependencies are visited, so parents come
     * first. The contains check before adding breaks cycles. For example, if A needs B and B needs
     * A, the result is A then B, and the second visit to A is skipped.
     */
    private void resolveAllDependenciesFiles(List<String> resolvedList, List<String> toResolveFileList) throws Exception {
        if (resolvedList == null) {
            resolvedList = new ArrayList<String>();
        }
        
        if (toResolveFileList != null) {
            Iterator<String> toResolveIters = toResolveFileList.iterator();
            while (toResolveIters.hasNext()) {
                String toResolveFile = toResolveIters.next();
                if (!resolvedList.contains(toResolveFile)) {
                    String fileContent = vcon.getFileContentFromRepo(toResolveFile);
                    // Files with null or empty content are neither listed nor expanded. Such a
                    // file is fetched again each time another file refers to it.
                    if (fileContent != null && fileContent.length() > 0) {
                        List<String> curResolveList = new ArrayList<String>();
                        resolveFileDependenciesFiles(curResolveList, toResolveFile, fileContent);
                        resolvedList.add(toResolveFile);
                        resolveAllDependenciesFiles(resolvedList, curResolveList);
                    }
                }
            }
        }
    }
    
    @Override
    protected RtnMsgBean editByDeployProfiles(List<CodeFileBean> generatedFileList, String deployProfileCode) {
        RtnMsgBean rmb = new RtnMsgBean();

        try {
            // 根据部署策略获取其所关联的服务代码，然后查询服务自定义配置信息，
            String customizationCnt = getSvcCustomizationByDeployProfiles(deployProfileCode);
            // A missing or malformed customization document makes the whole edit fail before any
            // file is touched.
            Document custDoc = DomXmlUtils.parseToXML(customizationCnt);
            
            // A null list is reported as a failure; an empty list succeeds with nothing changed.
            if (generatedFileList != null) {
                Iterator<CodeFileBean> iters = generatedFileList.iterator();
                while (iters.hasNext()) {
                    CodeFileBean cfb = iters.next();
        
                    // BusinessService
                    if (".bix".equalsIgnoreCase(cfb.getFileSuffix())) {
                        // Only files whose stored suffix is ".bix" (in any case) are rewritten;
                        // all other files are left as fetched.
                        cfb.setFileContent(editBSByCustomization(cfb.getFileNamePath(), cfb.getFileContent(), custDoc));
                    }
                }
                
                rmb.setRtnCodeSuccess();
                rmb.setRtnMsg("执行成功！");
            } else {
                rmb.setRtnCodeFailed();
                rmb.setRtnMsg("文件列表不能为空！");
            }
        } catch (Exception e) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }

        return rmb;
    }

    private String editBSByCustomization(String fileRelativePath, String fileContent, Document customizationDoc) throws Exception {
        // Cuts at the last dot, so only the file suffix is removed, e.g.
        // "a.b/svc.bix" gives "a.b/svc".
        String filePathNoSuffix = fileRelativePath.substring(0, fileRelativePath.lastIndexOf("."));
        // The suffix-less path is the key for the BusinessService entry in the customization
        // document, and its "Service URI" value becomes the new endpoint.
        String bsCustUri = getCustomizationReplaceValue(customizationDoc, filePathNoSuffix, "BusinessService", "Service URI");
        Document bsDoc = DomXmlUtils.parseToXML(fileContent);
        // The looked-up URI replaces the endpoint URI value; the rest of the file is kept and
        // reserialized.
        setNodeValue(bsDoc, "/bcon:businessServiceEntry/bcon:endpointConfig/tran:URI/env:value", bsCustUri);
        
        return bsDoc.asXML();
    }
}
