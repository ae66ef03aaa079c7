/*
 * Mule message processor, configured through its setters, that logs each passing event through a
 * handler and returns the event unchanged. Before each handler is created, uri and operation are
 * put into pramMap. The handler receives that same map instance rather than a copy.
 */
package com.minedex.dsgc.mule.processor;

import com.minedex.dsgc.mule.handler.MuleMsgHandler;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public class MuleMsgProcessor implements MessageProcessor {
    protected String stage="";
    public String uri = "";
    protected String toSystem = "";
    protected String operation= "";
    /**
     * One map per processor instance, reused for every event, so concurrent events write to the
     * same map.
     */
    protected Map<String,String> pramMap = new HashMap<>();

    @Override
    public MuleEvent process(MuleEvent muleEvent) throws MuleException {
        MuleEvent event=muleEvent;
        try{
            pramMap.put("uri",uri);
            pramMap.put("operation",operation);
            MuleMsgHandler muleMsgHandler = new MuleMsgHandler(event,stage,toSystem,pramMap);
            // run is called directly, not on a new thread, so logging finishes before the event
            // continues.
            muleMsgHandler.run();
            return  muleEvent;
        }catch (Exception e){
            e.printStackTrace();
            return  muleEvent;
        }finally {
          // A return in finally overrides the try and catch outcomes, so the caller always gets
          // the original event, even when an exception was thrown.
          return muleEvent;
        }


    }
    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getToSystem() {
        return toSystem;
    }

    public void setToSystem(String toSystem) {
        this.toSystem = toSystem;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
