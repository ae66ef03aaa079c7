/*
 * Guards Mule requests with Basic authentication and ACL checks. The MessageContext entry point
 * derives the path and SOAP operation and looks up the key path_operation in ACLService to learn
 * whether the service is enabled, checked and IP-restricted. It then strips the Authorization
 * header and passes it, with the client IP when that is required, to the string overload. That
 * overload Base64-decodes the user and password and calls the credential overload, which
 * authenticates first and checks access only after that.
 */
package com.minedex.dsgc.mule.security;

import com.minedex.dsgc.common.security.ACLService;
import com.minedex.dsgc.common.security.AuthService;

import java.util.Base64;
import java.util.Map;

import org.mule.el.context.MessageContext;

public class SecurityHandler {




    /**
     * Throws UnauthorizedException on bad credentials and AccessNotAllowedException when the ACL
     * rejects the request; otherwise returns true.
     */
    public static boolean doSecurityCheck(String reqUri, String soapOper, String un, String pd, String clientIP) throws UnauthorizedException, AccessNotAllowedException {
        boolean res = AuthService.doBasciAuth(un, pd);
        if(!res){
            throw new UnauthorizedException();
        }
        if (res) {
           res = ACLService.doAccessControl(reqUri, null,soapOper, un, clientIP);
           if(!res){
                throw new AccessNotAllowedException();
            }
        }
        return res;
    }

    public static boolean doSecurityCheck(String reqUri, String soapOper, String authorization,String clientIP) throws UnauthorizedException, AccessNotAllowedException {
        byte[]decode =  Base64.getDecoder().decode(authorization);
        String userStr = new String(decode);
        // the password itself may contain ':'
        String[] u = userStr.split(":", 2);
        // With limit 2, "user:a:b" gives user "user" and password "a:b"; a decoded string without
        // a colon makes u[1] throw ArrayIndexOutOfBoundsException.
        String un = u[0];
        String pd = u[1];
        return doSecurityCheck(reqUri, soapOper, un, pd,clientIP);
    }

    public static void doSecurityCheck(MessageContext message,String action) throws UnauthorizedException, AccessNotAllowedException, ServiceNotStartedException {


        Map<String, Object> inboundProperties = message.getInboundProperties();
        String uri=inboundProperties.get("http.request.path")+"";
        String soapOper = "";
        if (action!=null){
            // An action of "0" means there is no SOAP operation.
            if("0".equals(action)){
                soapOper = "";
            }else{
                // Keeps the text after the last "}", so "{urn:x}getOrder" gives "getOrder"; with
                // no "}" lastIndexOf is -1 and the whole action is kept.
                soapOper = action.substring(action.lastIndexOf("}")+1);
            }
        }
        // For path /svc and operation getOrder the key is "/svc_getOrder"; with no operation the
        // key ends in an underscore.
        String checkUri = uri+"_"+soapOper;
        boolean enabled = ACLService.isEnabled(checkUri);
        if(!enabled){
            throw new ServiceNotStartedException();
        }
        boolean checked = ACLService.isChecked(checkUri);
        if(!checked){
            // Services that are not checked skip authentication and the IP check entirely.
            return;
        }
        String authorization="";

        if(inboundProperties.get("Authorization") != null){
            // Drops the first six characters, the length of the "Basic " scheme prefix.
            authorization = inboundProperties.get("Authorization").toString().substring(6);
        }else{
          // A missing header on a checked service is reported as access denied, not as
          // unauthorized.
          throw new AccessNotAllowedException();
        }
        String ip = null;
        boolean ipOpen = ACLService.isIpOpen(checkUri);
        if(ipOpen){
            String hostAddress = inboundProperties.get("http.remote.address").toString();
            ip = hostAddress.substring(1,hostAddress.lastIndexOf(":"));
        }
        try {
            doSecurityCheck(uri, soapOper, authorization, ip);
            return;
        }catch(Exception e){
            e.printStackTrace();
            // Every failure, including bad credentials or malformed Base64, is rethrown as
            // AccessNotAllowedException.
            throw new AccessNotAllowedException();
        }

    }

    public static void main(String[] args) {
        String str ="NjZUBHeGMwNzIz";
        byte[] decode = Base64.getDecoder().decode(str);
        String ss = "USER:PASSWORD";
        byte[] encode = Base64.getEncoder().encode(ss.getBytes());
        System.out.println(new String(encode));
        String userStr = new String(decode);
        String[] u = userStr.split(":");
        String un = u[0];
        String pd = u[1];
        System.out.println(un);
    }

}
