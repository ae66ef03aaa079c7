// Stand-in for Oracle Service Bus' com.bea.wli.sb.pipeline.ExpressionUtils: the member the project
// calls.
package com.bea.wli.sb.pipeline;

import com.bea.alsb.common.catalog.CatalogMessage;
import com.bea.wli.sb.stages.expressions.ExpressionException;

public class ExpressionUtils {

    public static PipelineException toPipelineException(ExpressionException e) {
        PipelineException pe = new PipelineException(new CatalogMessage(e.getMessage()));
        pe.initCause(e);
        return pe;
    }
}
