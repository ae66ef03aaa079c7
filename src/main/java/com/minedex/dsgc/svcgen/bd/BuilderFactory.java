/*
 * Maps a builder type string to a Builder; only OSB_BUILDER is recognised, and any other value,
 * including null, yields null.
 */
package com.minedex.dsgc.svcgen.bd;

import com.minedex.dsgc.svcgen.bd.impl.OsbInstBuildImpl;

public class BuilderFactory {
	
	public static final String OSB_BUILDER = "OSB_BUILDER";
	
	public static Builder getBuilder(String builderType){
		if(OSB_BUILDER.equals(builderType)){
			return new OsbInstBuildImpl();
		}
		return null;
	}

}
