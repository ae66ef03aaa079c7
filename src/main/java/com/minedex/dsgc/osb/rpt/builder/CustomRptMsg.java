/*
 * Entry point that maps a selector string to a report builder and runs it. getCustomMsg returns
 * its data unchanged when the data is not a String or matches no selector, and returns null when
 * lookup or building throws. getCustomMsgBuilder accepts six exact selectors and two prefixed
 * forms, "SOB:" and "SOB_RES:", and each of these maps to a V1-prefixed builder.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;

/**
 * 定制上报报文生成逻辑
 * 
 * 
 */
public class CustomRptMsg {
    /**
     * Selector values accepted by getCustomMsgBuilder. The SOB pair only match as prefixes
     * followed by a colon.
     */
    private static final String LOG_TYPE_INST = "INST";
    private static final String LOG_TYPE_INST_RES = "INST_RES";

    private static final String LOG_TYPE_INST_OB = "INST_OB";
    private static final String LOG_TYPE_INST_OB_RES = "INST_OB_RES";

    private static final String LOG_TYPE_OB = "OB";
    private static final String LOG_TYPE_OB_RES = "OB_RES";

    private static final String LOG_TYPE_SOB = "SOB";
    private static final String LOG_TYPE_SOB_RES = "SOB_RES";

    /**
     * 获取定制上报内容
     * 
     * @param context
     * @param pipelineContext
     * @param data
     * @return Object
     */
    public static Object getCustomMsg(MessageContext context, PipelineContext pipelineContext, Object data) {

        try {
            // Null or non-String data is returned as is, with no builder lookup.
            if (data == null || !(data instanceof String)) {
                return data;
            }

            CustomMsgBuilder mb = getCustomMsgBuilder((String) data);

            if (mb == null) {
                return data;
            }

            return mb.msgBuild(context, pipelineContext);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is printed to stderr and turned into a null result instead of
            // propagating.
            return null;
        }

    }

    /**
     * 获取定制的报文生成规则
     * 
     * @param selector
     * @return 对应的报文生成规则，无匹配时返回null
     */
    public static CustomMsgBuilder getCustomMsgBuilder(String selector) {
        if (LOG_TYPE_INST.equals(selector)) {

            // A new builder is created on each call. INST maps to V1InstMsgBuilder, which returns
            // null and leaves its text in a context variable, so getCustomMsg returns null for
            // this selector.
            return new V1InstMsgBuilder();
        } else if (LOG_TYPE_INST_RES.equals(selector)) {

            return new V1InstResMsgBuilder();
        }

        else if (LOG_TYPE_INST_OB.equals(selector)) {
            return new V1InstOBMsgBuilder();
        } else if (LOG_TYPE_INST_OB_RES.equals(selector)) {
            return new V1InstOBResMsgBuilder();

        } else if (LOG_TYPE_OB.equals(selector)) {

            return new V1OBMsgBuilder();
        } else if (LOG_TYPE_OB_RES.equals(selector)) {

            return new V1OBResMsgBuilder();
        }

        else if (selector != null && selector.startsWith(LOG_TYPE_SOB + ":")) {

            return new V1SOBMsgBuilder(selector);
        } else if (selector != null && selector.startsWith(LOG_TYPE_SOB_RES + ":")) {

            return new V1SOBResMsgBuilder(selector);
        }

        else {
            return null;
        }
    }
}
