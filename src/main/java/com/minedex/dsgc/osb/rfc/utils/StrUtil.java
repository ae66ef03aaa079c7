package com.minedex.dsgc.osb.rfc.utils;

public class StrUtil {

	/**
	 * SAP name to XML name, as SAP writes it: the namespace slashes of a name such as
	 * /BIC/ZCHANNEL become "_-" (_-BIC_-ZCHANNEL).
	 */
	public static String encodeName(String name) {
		// A null name throws NullPointerException. Other characters are unchanged.
		return name.replace("/", "_-");
	}
}
