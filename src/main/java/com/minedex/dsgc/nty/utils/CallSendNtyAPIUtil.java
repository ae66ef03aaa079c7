/*
 * Pushes one notification through NoticePush and reports the outcome as a RtnMsgBean. The rtnCode
 * is S when the push returns true, F when it returns false, and E with the exception's trace
 * details when anything throws. The overload that takes a SendNtyJobEntity only unpacks its fields
 * into the field-level overload.
 */
package com.minedex.dsgc.nty.utils;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.nty.entities.SendNtyJobEntity;
import com.minedex.dsgc.ystar.nty.NoticePush;

public class CallSendNtyAPIUtil {

    public static RtnMsgBean callNtyAPI(SendNtyJobEntity sje){
        // Entity fields are passed in the order the second overload expects: recipients, title,
        // short text, full text, format, source, level.
        return callNtyAPI(sje.getNtyTo(),sje.getNtyTitle(),sje.getCntShort(),sje.getCntText(),sje.getCntFormat(),sje.getNtySour(),sje.getMnLevel());
    }
    public static RtnMsgBean callNtyAPI(String ntyTo,String ntyTitle,
                                        String cntShort,String cntText,
                                        String cntFormat,String ntySour,int mnLevel){
        RtnMsgBean res = new RtnMsgBean();
        // S is preset, but each path below overwrites it with S, F or E.
        res.setRtnCode("S");
        try {
            HttpSendBean seb = new HttpSendBean();
            seb.setHttpUrl(FndPropertiesHelper.getPropertyValue("NTY_API_URL"));
            seb.setHttpOperation("POST");
            seb.setContentType("application/json;charset=UTF-8");
            String username = FndPropertiesHelper.getPropertyValue("NTY_USER");
            String password = FndPropertiesHelper.getPropertyValue("NTY_PD");
            // Username and password are set only when non-empty, so an absent property and a blank
            // one are treated the same.
            if (username!=null&&username.length()>0){
                seb.setUsername(username);
            }
            if (password!=null&&password.length()>0){
                seb.setPassword(password);
            }
            DSGCLogger.info("DSGC_LOGGING",null,"异常通知："+cntFormat);
            // The level becomes a string by concatenation; for example, 3 is passed as "3".
            boolean pushRes = NoticePush.push(ntyTo,ntyTitle,ntySour,mnLevel+"",cntShort,cntText,cntFormat);
            String rtnCode = "S";
            String rtnMsg = "推送成功！";
            if (!pushRes){
                rtnCode ="F";
                rtnMsg = "推送失败！";
            }
            res.setRtnCode(rtnCode);
            res.setRtnMsg(rtnMsg);
        }catch (Exception e){
            res.setRtnCode("E");
            res.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return res;
    }
}
