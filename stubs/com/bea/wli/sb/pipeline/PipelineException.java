// Stand-in for Oracle Service Bus' com.bea.wli.sb.pipeline.PipelineException: a step's failure,
// with its catalog message.
package com.bea.wli.sb.pipeline;

import com.bea.alsb.common.catalog.CatalogMessage;

public class PipelineException extends Exception {

    public PipelineException(CatalogMessage message) {
        super(message.toString());
    }
}
