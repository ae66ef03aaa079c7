/*
 * Static access checks for services: whether a caller is in the service's allowed-system set,
 * whether a service URI is switched off, and whether it needs checking according to its share
 * type, all read from cache stores.
 */
package com.minedex.dsgc.common.security;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;

import java.util.Set;

public class ACLService {

	public ACLService() {
	}

	/**
	 * A null set, meaning no access entry for the service, denies; the caller name "Retryer" is
	 * let through even when not in the set.
	 */
	public static boolean doAccessControl(String servUri, String httpMethod, String soapMethod, String un,
			String xforwardedfor) {
		Set<String> validSystemSet = SvcInfoCacheHelper.getServiceValidAccessSystemSet(servUri, soapMethod);
		if (validSystemSet == null) {
			return false;
		}
		if (!validSystemSet.contains(un)) {
			if ("Retryer".equals(un)) {
				return true;
			} else {
				return false;
			}
		} else {

			return true;

		}

	}

	public static boolean isEnabled(String uri) {
		try {
			String enable = ConfigCacheStore.getInstance().getConfigValue("SERVICE_ENABLED", "SERV_URI", uri,
					"SERV_ENABLE");
			// Only "N" disables, so a null value or a failed lookup counts as enabled.
			if (!"N".equals(enable)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

	}

	public static boolean isChecked(String uri) {
		try {
			String shareType = ConfigCacheStore.getInstance().getConfigValue("SHARE_TYPE_CFG", "SERV_URI", uri,
					"SHARE_TYPE");
			// A "public" or empty share type skips checking; any other value, including null or a
			// lookup exception, returns true.
			if ("public".equals(shareType) || "".equals(shareType))
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Always returns false for every URI.
	 */
	public static boolean isIpOpen(String uri) {

		return false;
	}

	public static void main(String[] args) {
		boolean enabled = isEnabled("/IBS/UpdateCowEnterMoney_UpdateCowEnterMoney");
		System.out.println(enabled);
	}
}
