/*
 * Turns a controller code into a fresh ThreadController for the logging runtime. Eight of the
 * codes are message-queue sources, and all of them share MQConsumerController, which receives the
 * code and can use it to look up its own limit and consumers. The other five codes each map to a
 * dedicated job controller. Every match builds a new instance, so a caller that wants one
 * controller per code must keep the result itself. A code outside these constants yields null.
 */
package com.minedex.dsgc.logging.runtime;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.logging.runtime.controller.BizKeyJobController;
import com.minedex.dsgc.logging.runtime.controller.MQConsumerController;
import com.minedex.dsgc.logging.runtime.controller.ParseLoggingController;
import com.minedex.dsgc.logging.runtime.controller.RetryJobController;
import com.minedex.dsgc.logging.runtime.controller.UpdInstanceJobController;
import com.minedex.dsgc.logging.runtime.controller.UpdOBJobController;

public class LoggingControllerFactory {
	
	/**
	 * Codes are compared with equals, so they are case-sensitive and must match these values
	 * exactly.
	 */
	public static final String THREAD_CONTROLLER_LOGGING="TC_LOGGING";
	public static final String THREAD_CONTROLLER_MQ_LOGGING_KAFKA = "TC_KAFKA_LOGGING";
	public static final String THREAD_CONTROLLER_MQ_LOGGING_OSB_JMS= "TC_JMS_RPT_LOGGING";
	public static final String THREAD_CONTROLLER_MQ_LOGGING_RABBIT= "TC_RABBIT_LOGGING";
	public static final String THREAD_CONTROLLER_MQ_LOGGING_ACTIVE= "TC_ACTIVE_LOGGING";
	public static final String THREAD_CONTROLLER_UPDINSTJOB="TC_UPDINSTJOB";
	public static final String THREAD_CONTROLLER_UPDOBJOB="TC_UPDOBJOB";
	public static final String THREAD_CONTROLLER_MQ_UPDINST="TC_MQ_INST_RES_LOGGING";
	public static final String THREAD_CONTROLLER_MQ_RPT_RESOLVE="TC_MQ_RPT_RESOLVER_LOGGING";
	public static final String THREAD_CONTROLLER_RETRYJOB="TC_RETRYJOB";
	public static final String THREAD_CONTROLLER_BIZ_KEY="TC_BIZKEY_RESOLVER_JOB";
	public static final String THREAD_CONTROLLER_MQ_BIZ_KEY="TC_MQ_BIZKEY_RESOLVER";
	public static final String THREAD_CONTROLLER_DAG_LOG="TC_MQ_DAG_LOGGING";
	
	
	/**
	 * Tests the code against each constant in turn by calling equals on the constant, so a null
	 * code never throws and simply matches nothing. For example, "TC_KAFKA_LOGGING" gives an
	 * MQConsumerController built with that code, while "tc_kafka_logging" or null falls through
	 * every branch.
	 */
	public static ThreadController getControllerInstance(String controllerCode){
		
		ThreadController controller = null;
		if(THREAD_CONTROLLER_MQ_LOGGING_OSB_JMS.equals(controllerCode)){
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_RPT_RESOLVE.equals(controllerCode)){
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_UPDINST.equals(controllerCode)){
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_BIZ_KEY.equals(controllerCode)){
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_DAG_LOG.equals(controllerCode)){
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_LOGGING_KAFKA.equals(controllerCode)) {
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_LOGGING_RABBIT.equals(controllerCode)) {
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_MQ_LOGGING_ACTIVE.equals(controllerCode)) {
			controller = new MQConsumerController(controllerCode);
		}else if(THREAD_CONTROLLER_LOGGING.equals(controllerCode)){
			controller = new ParseLoggingController(controllerCode);
		}else if(THREAD_CONTROLLER_UPDINSTJOB.equals(controllerCode)){
			controller = new UpdInstanceJobController(controllerCode);
		}else if(THREAD_CONTROLLER_UPDOBJOB.equals(controllerCode)){
			controller = new UpdOBJobController(controllerCode);
		}else if(THREAD_CONTROLLER_RETRYJOB.equals(controllerCode)){
			controller = new RetryJobController(controllerCode);
		}else if(THREAD_CONTROLLER_BIZ_KEY.equals(controllerCode)){
			controller = new BizKeyJobController(controllerCode);
		}
		
		
		
		// This is null when no branch matched, so callers must check it before starting the
		// controller.
		return controller;
	}
	
}
