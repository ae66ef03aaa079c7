// Stand-in for Oracle Service Bus' com.bea.wli.sb.pipeline.RuntimeStep, a step of a pipeline stage
// (an action) that the pipeline runs on each message.
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.context.MessageContext;

public interface RuntimeStep {

    /** Runs the step; false stops the pipeline. */
    boolean processMessage(MessageContext context, PipelineContext pipelineContext) throws PipelineException;

    void dispose();
}
