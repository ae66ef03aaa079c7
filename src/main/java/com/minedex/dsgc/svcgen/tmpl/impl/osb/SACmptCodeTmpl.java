/*
 * Generates one static service-account file (.sa) from the common template, filling the username
 * and password from tcb. Deploy-profile editing writes those same credentials into it again. The
 * file is named from the service name code and placed under the project directory's "Common"
 * folder. Its deploy-profile flag marks it for editByDeployProfiles. Nothing is loaded lazily
 * here, so tcb must be non-null; otherwise the NullPointerException is returned as a failed
 * RtnMsgBean.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.tmpl.impl.OsbSVCTemplate;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

public class SACmptCodeTmpl extends OsbSVCTemplate{

    private static final String TMPL_ROOT = "tmplfiles/common/";
    private static final String TMPL_FILE_COMMON_SA = TMPL_ROOT + "static_sa.xml";

    /**
     * Distinct from the REST template's account flag, so each template's edit step touches only
     * the account files it generated itself.
     */
    private static final String DEPLOY_PROFILES_SA1 = "TMPL_SA_SA_01";

    public SACmptCodeTmpl(TmplCntBean tcb) {
        super("OSB_SA_TMPL", tcb);
    }

    @Override
    public RtnMsgBean generateCode(List<CodeFileBean> generatedFileList, String sgObjCode,
            Map<String, Object> paramMap) {
        RtnMsgBean rmb = new RtnMsgBean();

        try {

            String saTmplFile = getTmplFileContent(TMPL_FILE_COMMON_SA);
            Document saDoc = DomXmlUtils.parseToXML(saTmplFile);
            setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:username", tcb.getBsUserName());
            setNodeValue(saDoc, "/ser:service-account/ser:static-account/sourcon:password", tcb.getBsPasswd());

            CodeFileBean saCfb = new CodeFileBean();
            saCfb.setFileContent(saDoc.asXML());
            saCfb.setFileSuffix(".sa");
            saCfb.setDeployProfilesFlag(DEPLOY_PROFILES_SA1);
            String saFileName = getFileFullName(tcb.getServNameCode(), ".sa");
            // Path: project directory, then the fixed "Common" subdirectory, then the service-name
            // file with the .sa suffix.
            saCfb.setFileNamePath(generateFileRelativePath(tcb.getProjDir(), "Common", saFileName, ".sa"));
            generatedFileList.add(saCfb);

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
            Iterator<CodeFileBean> iters = generatedFileList.iterator();
            while (iters.hasNext()) {
                CodeFileBean cfb = iters.next();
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

    private String editSAByProfiles(String fileContent) throws Exception {
        Document doc = DomXmlUtils.parseToXML(fileContent);
        setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:username", tcb.getBsUserName());
        setNodeValue(doc, "/ser:service-account/ser:static-account/sourcon:password", tcb.getBsPasswd());
        return doc.asXML();
    }

}
