/*
 * Basic-auth check that compares the supplied password with the cached one for the user; null
 * input, a mismatch or any exception, which is logged, returns false.
 */
package com.minedex.dsgc.common.security;

import com.minedex.dsgc.common.cache.helper.BasicAuthCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;

public class AuthService {

	public AuthService() {
	}

	public static boolean doBasciAuth(String un, String pd) {
		try {
			if (pd == null || un == null
					|| !pd.equals(BasicAuthCacheHelper.getBasicAuthPD(un)))
				return false;
			return true;
		} catch (Exception e) {
			DSGCLogger.error("ESB_AC", e, "basic auth for user " + un
					+ " rasie error!");
			return false;
		}
	}

}
