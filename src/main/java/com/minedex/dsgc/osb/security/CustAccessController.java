/*
 * Decides whether a caller may invoke an OSB proxy service and logs every decision as passed or
 * refused. There are two entry points: one takes a security-provider context handler and one takes
 * a dispatch context. Each gathers the proxy URI, operation, user name and X-Forwarded-For value,
 * then hands them to the string overload, which delegates to ACLService. Access is allowed by
 * default, and the ACL is consulted only when both a non-anonymous user name and a non-empty proxy
 * URI were found. Any exception while gathering them denies access.
 */
package com.minedex.dsgc.osb.security;

import com.bea.wli.sb.pipeline.ProxySecurityContext;
import com.bea.wli.sb.security.ALSBProxyServiceResource;
import com.bea.wli.sb.security.spi.SecurityProviderContextHandler;
import com.bea.wli.sb.security.spi.SecurityProviderMessageContextHandler;
import com.bea.wli.sb.security.wss.WssMessageContext;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.transports.TransportMessageContext;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.security.ACLService;

import java.net.URI;

import weblogic.security.SubjectUtils;
import weblogic.security.WLSPrincipals;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.spi.Resource;

public class CustAccessController {

	/**
	 * Header name read for the forwarded client address chain that is passed to the ACL check.
	 */
	public static final String X_Forwarded_For = "X-Forwarded-For";
	
	public static boolean doAccessControl(String proxyUri, String oper, String userName, String xforwardedfor, Object dispatchContext) {
		// The second ACLService argument is always null here.
		return ACLService.doAccessControl(proxyUri, null, oper, userName, xforwardedfor);
	}
	
	/**
	 * The proxy URI comes from the transport message context, the operation from the SOAPAction
	 * header, and the user name from the given subject.
	 */
	public static boolean doAccessControl(AuthenticatedSubject subject, Resource res, SecurityProviderContextHandler ch) {
		boolean accessAllowed = true;
		
		String proxyUri = null;
		String oper = null;
		String userName = null;
		String xforwardedfor = null;
		
		// For any other handler or resource type nothing is gathered, so the ACL check below is
		// skipped and access stays allowed.
		if((ch instanceof SecurityProviderMessageContextHandler)
				&& (res instanceof ALSBProxyServiceResource))
		{
			SecurityProviderMessageContextHandler handler =  (SecurityProviderMessageContextHandler)ch;

			try {
				
				if(handler != null){
					
					TransportMessageContext tmc = handler.getTransportMessageContext();
					if (tmc != null){
						URI urii = tmc.getURI();
						if (urii != null)
							proxyUri = urii.toString();
					}
					
					Object operObj = handler.getHeaderValue("SOAPAction");
					Object xforwardedforObj = handler.getHeaderValue(X_Forwarded_For);
					
					if(operObj != null)
						oper = operObj.toString();
					
					if(xforwardedforObj != null)
						xforwardedfor = xforwardedforObj.toString();
				}
				
				// A null or anonymous subject, or one without principals, leaves userName null.
				if (subject != null && subject != AuthenticatedSubject.ANON
						&& subject.getPrincipals().size() !=0)
					userName = SubjectUtils.getUsername(subject);
			}
			catch (Exception e) {
				accessAllowed = false;
				e.printStackTrace();
			}
		}
		
		// Example: a request with a user name and URI but no SOAPAction still reaches the ACL with
		// oper null. With no user name, access is allowed without any ACL check.
		if (userName != null && userName.length() > 0 
				&& !userName.equals(WLSPrincipals
						.getAnonymousUsername())
				&& proxyUri != null && proxyUri.length() > 0) {
			accessAllowed = CustAccessController.doAccessControl(proxyUri, oper, userName, xforwardedfor, null);
		}
		
		if (!accessAllowed){
			
			String subjectDetails = subject != null ? SubjectUtils.displaySubject(subject) : null;
			
			DSGCLogger.accessControlRefused(userName, proxyUri, oper, xforwardedfor, subjectDetails);
		}
		else{
			
			DSGCLogger.accessControlPassed(userName, proxyUri, oper, xforwardedfor);
		}
		
		return accessAllowed;
	}
	
	/**
	 * Reads the ProxySecurityContext from the dispatch options. The user name comes from the
	 * inbound transport subject or, if that gives none, from the message-level subject.
	 */
	public static boolean doAccessControl(Resource res,
			DispatchContext dispatchContext) {
			

		boolean accessAllowed = true;

		String proxyUri = null;
		String oper = null;
		String userName = null;
		AuthenticatedSubject subject = null;
		String xforwardedfor = null;
		
		try{
			
			if ((dispatchContext != null)
					&& (res instanceof ALSBProxyServiceResource)) 
			{

				ProxySecurityContext securityContext = (ProxySecurityContext)dispatchContext.getOptions().getOptions().get(ProxySecurityContext.class.getName());

				SecurityProviderMessageContextHandler handler =  null;
				if(securityContext != null){
					
					handler = securityContext.getRouterContextHandler();
					if(handler != null){
						
						TransportMessageContext tmc = handler.getTransportMessageContext();
						if (tmc != null){
							URI urii = tmc.getURI();
							if (urii != null)
								proxyUri = urii.toString();
						}
						
						Object xforwardedforObj = handler.getHeaderValue(X_Forwarded_For);
						if(xforwardedforObj != null)
							xforwardedfor = xforwardedforObj.toString();
						
						oper = dispatchContext.getOptions().getOperation();
						
						// An empty operation from the dispatch options falls back to the
						// WS-Security message context. A failure there only clears oper and does
						// not deny access.
						if(oper == null || oper.length() == 0){
							WssMessageContext wsscnt = (WssMessageContext) dispatchContext.getOptions().getOptions().get(WssMessageContext.class.getName());
							try {
								if(wsscnt != null)
									oper = wsscnt.getOperation();
							} catch (Exception e) {
								oper = null;
							}
						}
						
						subject = securityContext.getInboundTransportSubject();
						
						if (subject != null && subject != AuthenticatedSubject.ANON
								&& subject.getPrincipals().size() !=0){
							userName = SubjectUtils.getUsername(subject);
						}
						else{
							
							subject = securityContext.getMessageLevelSubject();
							if (subject != null && subject != AuthenticatedSubject.ANON
									&& subject.getPrincipals().size() !=0){
								userName = SubjectUtils.getUsername(subject);
							}
						}
					
						if (userName != null && userName.length() > 0 
								&& !userName.equals(WLSPrincipals
										.getAnonymousUsername())
								&& proxyUri != null && proxyUri.length() > 0) {
							accessAllowed = CustAccessController.doAccessControl(proxyUri, oper, userName, xforwardedfor, dispatchContext);
						}
					}
				}
			}
			
		}catch (Exception e) {
			// An exception anywhere above, including a cast failure on the stored context objects,
			// denies access.
			accessAllowed = false;
			e.printStackTrace();		
			}
		
	
		if (!accessAllowed){
			
			// subject holds whichever subject was read last: the message-level one when the
			// transport subject yielded no user.
			String subjectDetails = subject != null ? SubjectUtils.displaySubject(subject) : null;
			
			DSGCLogger.accessControlRefused(userName, proxyUri, oper, xforwardedfor, subjectDetails);
		}
		else{
			
			DSGCLogger.accessControlPassed(userName, proxyUri, oper, xforwardedfor);
		}
		
		return accessAllowed;
	}
	
	/**
	 * Runs a single ACL check with sample values and prints whether it was allowed.
	 */
	public static void main(String[] args) {
		
		System.out.println(doAccessControl("/esb/BIProj/MaintenanceStaffPerformance/MaintenanceSPerformancePS", null, "NMS1", "", null));
	}
}
