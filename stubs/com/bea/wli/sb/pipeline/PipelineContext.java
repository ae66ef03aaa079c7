// Stand-in for Oracle Service Bus' com.bea.wli.sb.pipeline.PipelineContext: where in the proxy's
// message flow a step runs (pipeline, stage, node, state).
package com.bea.wli.sb.pipeline;

import com.bea.wli.config.Ref;

public class PipelineContext {

    public enum PipelineState {
        REQUEST, RESPONSE, ERROR
    }

    private final PipelineState pipelineState;
    private final Ref pipelineRef;
    private final String nodeName;
    private final String pipelineName;
    private final String stageName;

    public PipelineContext(PipelineState pipelineState, Ref pipelineRef, String nodeName, String pipelineName, String stageName) {
        this.pipelineState = pipelineState;
        this.pipelineRef = pipelineRef;
        this.nodeName = nodeName;
        this.pipelineName = pipelineName;
        this.stageName = stageName;
    }

    public PipelineState getPipelineState() {
        return pipelineState;
    }

    public Ref getPipelineRef() {
        return pipelineRef;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public String getStageName() {
        return stageName;
    }
}
