/*
 * Builds a log string for one stage of a Mule event and sends it through a newly created RabbitMQ
 * sender. The stage, target system and parameter map come from the creating processor, which calls
 * run directly, so the sending happens on the caller's thread. The four stage checks are separate
 * ifs, but the values differ, so at most one branch runs; an unknown or empty stage sends nothing.
 */
package com.minedex.dsgc.mule.handler;

import com.minedex.dsgc.mq.MQSender;
import com.minedex.dsgc.mq.MQSenderFactory;
import com.minedex.dsgc.mule.processor.MuleMsgProcessor;
import com.minedex.dsgc.mule.util.MuleLogUtil;

import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.el.context.MessageContext;

public class MuleMsgHandler extends MuleMsgProcessor implements Runnable {
    /**
     * The event whose data is turned into the log string and which may receive the toSystem flow
     * variable.
     */
    private MuleEvent muleEvent;
    private MessageContext message;

    public MuleMsgHandler(MuleEvent muleEvent,String stage,String toSystem,Map<String,String> paramMap) {
        this.muleEvent = muleEvent;
        this.stage=stage;
        this.toSystem=toSystem;
        this.pramMap=paramMap;
    }

    @Override
    public void run() {
        // An empty toSystem leaves any existing toSystem flow variable on the event unchanged.
        if(!"".equals(toSystem))
            muleEvent.setFlowVariable("toSystem",toSystem);
        MQSender mqSender;
        try {
            if("INST".equals(stage)){
                String instLog= MuleLogUtil.getInstLog(muleEvent,pramMap);
                mqSender = MQSenderFactory.createRabbitMQSender();
                mqSender.doSend(instLog);
            }
            if("OB".equals(stage)){
                String obLog= MuleLogUtil.getObLog(muleEvent,pramMap);
                mqSender = MQSenderFactory.createRabbitMQSender();
                mqSender.doSend(obLog);
            }
            if("OB_RES".equals(stage)){
                String obResLog= MuleLogUtil.getObResLog(muleEvent,pramMap);
                mqSender = MQSenderFactory.createRabbitMQSender();
                mqSender.doSend(obResLog);
            }
            if("INST_RES".equals(stage)){
                String instResLog= MuleLogUtil.getInstResLog(muleEvent,pramMap);
                mqSender = MQSenderFactory.createRabbitMQSender();
                mqSender.doSend(instResLog);
            }
        } catch (Exception e) {
            // Failures in building or sending the log are only printed, so they never propagate to
            // the processor.
            e.printStackTrace();
        }

    }
}
