/*
 * Dequeues report messages from a WebLogic JMS queue inside a JTA user transaction and hands each
 * one, decompressed, to the XA logging resolver. The constructor connects once through
 * initConsumer, which looks up the connection factory, the queue and the UserTransaction over
 * JNDI. Each onMessageImpl call then runs one begin, receive, store, commit-or-rollback cycle.
 * When a step fails, cleanAll drops the consumer, contexts and transaction, and the next
 * onMessageImpl call sees a null consumer and reconnects. last_connection_time throttles those
 * reconnects to one attempt per RECONNECTION_TIME.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.osb.rpt.CustReportHandler;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

public class JMSMQConsumer1 extends MQConsumer {

    public JMSMQConsumer1(String consumerId, String ctlrCode) {
      super(consumerId, ctlrCode);
      initConsumer();
    }



    /**
     * Epoch milliseconds of the latest connect attempt, stamped whether it succeeded or failed;
     * the initial 0 lets the first attempt run without waiting.
     */
    public long last_connection_time=0;

    public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    public static final String JMS_FACTORY = "wli.reporting.jmsprovider.dequeue.ConnectionFactory";
    public static final String QUEUE_NAME = "wli.reporting.jmsprovider.queue";
    /**
     * Minimum gap of 10,000 ms between two connect attempts.
     */
    public static final long RECONNECTION_TIME = 10 * 1000L;
    private InitialContext ctx;
    private UserTransaction utx;
    private JMSContext jmsCtx;
    private JMSConsumer consumer;

    /**
     * Sets ctx, utx, jmsCtx and consumer; on failure they are all null again, and onMessageImpl
     * treats that as the signal to retry.
     */
    private void initConsumer() {

        try {

            // wait until the reconnection interval has passed since the last attempt
            synchronized (lockObj) {
                if (System.currentTimeMillis() - last_connection_time < RECONNECTION_TIME) {
                    // Example: if the last attempt was 4,000 ms ago, the wait is 10,000 - 4,000 =
                    // 6,000 ms; the sleepTime > 0 check skips the wait when the clock has already
                    // moved past the interval.
                    long sleepTime = RECONNECTION_TIME - (System.currentTimeMillis() - last_connection_time);
                    if (sleepTime > 0) lockObj.wait(sleepTime);
                }
            }

            // The provider URL comes from the REPORT_WLS_JMS_SERVER environment variable, while
            // user and credential come from properties, trimmed, with built-in defaults used for
            // blank or missing values.
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
            env.put(Context.PROVIDER_URL, System.getenv("REPORT_WLS_JMS_SERVER"));

            String loginUser = FndPropertiesHelper.getPropertyValue("REPORT_WLS_JMS_CONN_USER");
            String longinUserPD = FndPropertiesHelper.getPropertyValue("REPORT_WLS_JMS_CONN_PD");
            loginUser = (loginUser != null && loginUser.trim().length() > 0) ? loginUser.trim() : "LogUser";
            longinUserPD = (longinUserPD != null && longinUserPD.trim().length() > 0) ? longinUserPD.trim() : "CHANGE_ME";

            env.put(Context.SECURITY_PRINCIPAL, loginUser);
            env.put(Context.SECURITY_CREDENTIALS, longinUserPD);


            ctx = new InitialContext(env);


            ConnectionFactory cf = (QueueConnectionFactory)ctx.lookup
                    ("wli.reporting.jmsprovider.dequeue.ConnectionFactory");
            Queue queue = (Queue) ctx.lookup(QUEUE_NAME);


            // Taken from the same JNDI context; onMessageImpl wraps the receive and the database
            // store between its begin and its commit or rollback.
            utx = (UserTransaction) ctx.lookup("javax.transaction.UserTransaction");
            jmsCtx = cf.createContext();
            consumer = jmsCtx.createConsumer(queue);

        } catch (Exception e) {
            e.printStackTrace();
            // Closes whatever was opened before the failure and nulls every field, so a half-built
            // setup is never reused.
            cleanAll();
            return;
        } finally {
            // Runs on success and failure alike, so a failing server is retried at most once per
            // RECONNECTION_TIME.
            last_connection_time = System.currentTimeMillis();
        }

    }

    /**
     * Returns true when the message was stored or the queue was empty, and both cases commit.
     * Returns false when storing failed, which rolls back, or when the consumer was missing, in
     * which case it only reconnects.
     */
    @Override
    public boolean onMessageImpl() throws Exception {
        boolean res = false;

        try {
         if(consumer!=null){
             // The controller limit is in milliseconds and the transaction timeout is in seconds;
             // for example, 120,000 ms becomes 120 s.
             long timeout = ControllerCacheUtils.getSubThreadExeTimeOutLimit(this.ctlrCode)/1000L;
            utx.setTransactionTimeout( new Long(timeout).intValue());
            utx.begin();
             Message msg = receiveMsg();
             if (msg != null) {
                 ReportMsgEntity rpt = CustReportHandler.covertJMSMessageToRpt(msg);
                 res = storeToDBXA(rpt);
             } else {
                 // An empty receive counts as success, so the empty transaction is committed
                 // rather than rolled back.
                 res = true;
                }


                 if (res) commitMsg(utx);
                 else rollbackMsg(utx);



        } else {
          initConsumer();
        }
        // Any Error or Exception rolls back the open transaction before it is rethrown to the
        // caller.
        return res;} catch (Error e) {
          rollbackMsg(utx);
          throw e;
        } catch (Exception e) {
          rollbackMsg(utx);
          throw e;
        }


    }

    /**
     * Waits up to 5,000 ms. If the receive fails, it rolls back, tears everything down and returns
     * null. onMessageImpl then treats null as an empty queue, its commit does nothing because utx
     * is already null, and the next call reconnects.
     */
    private Message receiveMsg() {
        Message msg = null;
        try {

            msg = consumer.receive(5000);

        } catch (Exception e) {
            e.printStackTrace();
            rollbackMsg(utx);
            cleanAll();
            return null;
        }
        return msg;
    }

    /**
     * Both commitMsg and rollbackMsg act on the utx field rather than their argument. A null
     * field, as left by cleanAll, makes them do nothing, and any failure is swallowed.
     */
    private void commitMsg(UserTransaction utx) {
        try {
            if (this.utx != null) this.utx.commit();
        }catch (Exception e){

        }
    }

    private void rollbackMsg(UserTransaction utx) {
        try {
            if (this.utx != null) this.utx.rollback();
        }catch (Exception e){

        }
    }

    /**
     * Replaces the compressed data value with its decompressed form in place, before the XA
     * resolver stores the entity.
     */
    public boolean storeToDBXA(ReportMsgEntity rpt)throws Exception{
        rpt.setDataValue(MsgCompressUtil.deCompress(rpt.getDataValue()));
      return  LoggingResolverUtils.resolverReportMsgInXA(rpt);
    }


    /**
     * Tears down the connections first, then sets the inherited flagToClose.
     */
    @Override
    public void closeConsumer() {
        cleanAll();
        flagToClose = true;
    }

    /**
     * Closes the consumer, then the JMS context, then the JNDI context; each close catches its own
     * failure, so the later ones still run.
     */
    private void cleanAll() {
        close(consumer);
        close(jmsCtx);
        close(ctx);
    }

    /**
     * Acts on the field, and also nulls utx, so after cleanAll commit and rollback do nothing
     * until initConsumer runs again.
     */
    private void close(JMSConsumer consumer) {
        try {
            if (this.consumer != null) this.consumer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.consumer = null;
            this.utx = null;
        }
    }

    private void close(JMSContext jmsCtx) {
        try {
            if (this.jmsCtx!=null) this.jmsCtx.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.jmsCtx = null;
        }

    }

    private void close(InitialContext ctx) {
        try {
            if (this.ctx!=null) this.ctx.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.ctx = null;
        }
    }
}
