/*
 * Picks the version-control backend from the KEY_VERSION_TOOLS property, compared ignoring case:
 * "SVN" gives SvnImpl, "GIT" gives GitImpl, and any other value gives null.
 */
package com.minedex.dsgc.svcgen.team;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.svcgen.team.impl.GitImpl;
import com.minedex.dsgc.svcgen.team.impl.SvnImpl;

public class VersionControllerFactory {
	private static final String VERSION_TOOLS_SVN = "SVN";
	private static final String VERSION_TOOLS_GIT = "GIT";
	private static final String VERSION_TOOLS_KEY = "KEY_VERSION_TOOLS";
	/**
	 * Each call builds a new instance, and callers must handle null.
	 */
	public static VersionController getInstance() {
		VersionController vc=null;
		String vt =FndPropertiesHelper.getPropertyValue(VERSION_TOOLS_KEY);
		
		if(VERSION_TOOLS_SVN.equalsIgnoreCase(vt)) {
		    vc = new SvnImpl();
		}else if(VERSION_TOOLS_GIT.equalsIgnoreCase(vt)) {
			vc = new GitImpl();
		}		
		return vc;	
	}
	
}
