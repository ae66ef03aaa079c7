/*
 * Contract for report builders: msgBuild reads the message and pipeline contexts and returns a
 * report payload, or throws on failure.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;

/**
 * 定制报文生成规则接口
 * 
 * 
 */
public interface CustomMsgBuilder {
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception;
}
