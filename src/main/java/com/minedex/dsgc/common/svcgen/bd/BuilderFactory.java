/*
 * Maps a builder type to a new Builder. Only OSB_BUILDER yields an OsbInstBuildImpl; any other
 * value, null included, returns null.
 */
package com.minedex.dsgc.common.svcgen.bd;

import com.minedex.dsgc.common.svcgen.bd.impl.OsbInstBuildImpl;

public class BuilderFactory {

    public static final String OSB_BUILDER = "OSB_BUILDER";

    public static Builder getBuilder(String builderType) {
        if (OSB_BUILDER.equals(builderType)) {
            return new OsbInstBuildImpl();
        }
        return null;
    }

}
