/*
 * Moves messages from a remote JMS queue, looked up through JNDI, into the in-memory queue
 * RPT_LOG_QUEUE. The constructor calls initConsumer, which picks the JMS server with the fewest
 * consumers when several are configured, then looks up the factory, queue and UserTransaction and
 * opens a consumer. Each onMessageImpl call wraps one receive and enqueue in a user transaction,
 * or reconnects if the consumer is missing. Per-server consumer counts are kept in a static map
 * under balanceLock, shared by all instances; closeConsumer releases the chosen server's slot.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

public class JMSMQConsumer extends MQConsumer {

    /**
     * 每个jms server的消费者订阅数量
     */
    public static Map<String, Integer> connBalanceMap = new HashMap<>();
    /**
     * Guards every read and write of connBalanceMap, since the map is static and shared by all
     * instances.
     */
    public static Object balanceLock = new Object();

    /**
     * 消费者连接的服务器target
     */
    private String target = null;

    /**
     * Connects at once. If that fails, consumer stays null and the first onMessageImpl call tries
     * again.
     */
    public JMSMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
        initConsumer();
    }

    public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    public static final String JMS_FACTORY = "wli.reporting.jmsprovider.dequeue.localConnectionFactory";
    public static final String QUEUE_NAME = "wli.reporting.jmsprovider.queue";

    /**
     * Minimum gap in milliseconds between two connection attempts by one consumer.
     */
    public static final long RECONNECTION_TIME = 10000;

    /**
     * Starts at 0, so the first attempt never waits, because the elapsed time far exceeds
     * RECONNECTION_TIME.
     */
    public long last_connection_time = 0l;

    private InitialContext ctx;
    private UserTransaction utx;
    private JMSContext jmsCtx;
    private JMSConsumer consumer;

    /**
     * 根据jms-server目前消费者池中消费者的数量平均分配jms-server
     */
    private void initConsumer(){

        // Any exception here tears down whatever was opened through cleanAll, leaving consumer
        // null so that onMessageImpl will call this method again.
        try {

            synchronized (lockObj) {
                // Throttles reconnects: if the last attempt was 3000 milliseconds ago, this waits
                // the remaining 7000 milliseconds.
                if (System.currentTimeMillis() - last_connection_time < RECONNECTION_TIME) {
                    long sleepTime = RECONNECTION_TIME - (System.currentTimeMillis() - last_connection_time);
                    if (sleepTime > 0) {
                        lockObj.wait(sleepTime);
                    }
                }
            }

            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);

            // A target kept from an earlier connection is reused, so a reconnect after a receive
            // failure goes back to the same server; only closeConsumer clears it.
            if (target == null || target.length() == 0) {
                // If the variable is unset, url is null and indexOf throws, so the catch block
                // handles it like any other connection failure.
                String url = System.getenv("REPORT_WLS_JMS_SERVER");
                if (url.indexOf(",") != -1) {

                    String protocal = url.substring(0, url.indexOf(":"));
                    protocal = protocal + "://";

                    String[] targets = url.split(",");
                    int consumerCount = -1;
                    synchronized (balanceLock) {
                        for (String s : targets) {
                            if (!s.startsWith(protocal)) {
                                s = protocal + s;
                            }
                            int sCount = 0;
                            Integer targetConsumerCount = connBalanceMap.get(s);
                            if (targetConsumerCount == null) {
                                connBalanceMap.put(s, new Integer(0));
                            } else {
                                sCount = targetConsumerCount;
                            }
                            // Strict less-than keeps the earliest server among those tied for the
                            // lowest count, e.g. counts {a:1, b:0, c:0} choose b.
                            if (consumerCount == -1 || consumerCount > sCount) {
                                consumerCount = sCount;
                                target = s;
                            }
                        }
                        // The chosen server's count is raised while balanceLock is still held, so
                        // concurrent consumers see the new load.
                        connBalanceMap.put(target, new Integer(consumerCount + 1));
                        System.out.println("==============> jms queue target:" + target + ", current consumer count:" + (consumerCount + 1));

                    }

                } else {
                    target = url;
                }
            }

            env.put(Context.PROVIDER_URL, target);
            String loginUser = FndPropertiesHelper.getPropertyValue("REPORT_WLS_JMS_CONN_USER");
            String longinUserPD = FndPropertiesHelper.getPropertyValue("REPORT_WLS_JMS_CONN_PD");
            // A missing or blank property falls back to a fixed default; non-blank values are
            // trimmed.
            loginUser = loginUser == null || loginUser.trim().length() <= 0 ? "LogUser" : loginUser.trim();
            longinUserPD = longinUserPD == null || longinUserPD.trim().length() <= 0 ? "PASSWORD_PLACEHOLDER" : longinUserPD.trim();
            env.put(Context.SECURITY_PRINCIPAL, loginUser);
            env.put(Context.SECURITY_CREDENTIALS, longinUserPD);

            // The transaction, context and consumer all come from the same JNDI context built with
            // the chosen target and credentials.
            ctx = new InitialContext(env);
            ConnectionFactory cf = (QueueConnectionFactory)ctx.lookup(JMS_FACTORY);
            Queue queue = (Queue)ctx.lookup(QUEUE_NAME);
            utx = (UserTransaction)ctx.lookup("javax.transaction.UserTransaction");
            jmsCtx = cf.createContext();
            consumer = jmsCtx.createConsumer(queue);
        }catch(Exception e) {
            e.printStackTrace();
            cleanAll();
        }finally {
            // Recorded on success and on failure alike, so the next attempt is throttled either
            // way.
            last_connection_time = System.currentTimeMillis();
        }
    }


    @Override
    public boolean onMessageImpl() throws Exception {

        boolean res = false;

        try {
            if (consumer!=null){
                // The limit is divided by 1000 before being passed to setTransactionTimeout, which
                // takes seconds.
                long timeout  = ControllerCacheUtils.getSubThreadExeTimeOutLimit(this.ctlrCode) / 1000;
                utx.setTransactionTimeout(new Long(timeout).intValue());
                utx.begin();
                Message msg = receiveMsg();
                if (msg != null){
                    // The enqueue happens inside the transaction, and the JMS message is committed
                    // only after it has been handed to RPT_LOG_QUEUE.
                    MemQueueServer.enqueue("RPT_LOG_QUEUE", msg);
                }
                commitMsg();
            }else {
                // A missing consumer triggers reconnection instead of a receive; the throttle
                // inside initConsumer spaces these attempts.
                initConsumer();
            }
        }catch (Error e){
            // Errors and exceptions both roll back the transaction before being rethrown to the
            // caller.
            rollbackMsg();
            throw e;
        }catch (Exception e){
            rollbackMsg();
            throw e;
        }

        return res;
    }


    /**
     * On a receive failure the rollback runs first, because cleanAll clears utx. After teardown,
     * the commitMsg call that follows does nothing.
     */
    private Message receiveMsg() {
        Message msg = null;

        try {
            // Blocks for up to 5s. A receive error rolls back the transaction, tears down the
            // connection and returns null.
            msg = consumer.receive(5*1000);
        }catch (Exception e) {
            e.printStackTrace();
            rollbackMsg();
            cleanAll();
        }

        return msg;
    }

    /**
     * Commit failures are swallowed, and a missing utx makes this a no-op.
     */
    private  void commitMsg() {
        try {
            if(utx!=null) {
                utx.commit();
            }
        }catch (Exception e) {
        }
    }

    private void rollbackMsg() {
        try {
            if (utx != null) {
                utx.rollback();
            }
        }catch (Exception e2) {
        }
    }



    @Override
    public void closeConsumer() {
        cleanAll();
        // The count is lowered but never below zero, and target is cleared so the next
        // initConsumer balances again from scratch.
        synchronized (balanceLock) {
            if (target != null) {
                Integer i = connBalanceMap.get(target);
                if (i != null) {
                    int c = i;
                    if (c > 0) {
                        connBalanceMap.put(
                                target,
                                new Integer(c - 1)
                        );
                    }
                }
            }

            target = null;

        }

        // The inherited flagToClose is set only after resources are released and the count is
        // returned.
        this.flagToClose = true;
    }

    /**
     * The JMS consumer is closed before its context, and the JNDI context last; all three fields
     * end up null.
     */
    private void cleanAll(){
        close(consumer);
        close(jmsCtx);
        close(ctx);
    }


    /**
     * Acts on the instance fields rather than the parameter, and also clears utx, so commitMsg and
     * rollbackMsg do nothing until the next successful connect.
     */
    private void close(JMSConsumer consumer){
        try{
            if (this.consumer!=null)
                this.consumer.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            this.consumer = null;
            utx = null;
        }
    }

    private void close(JMSContext jmsCtx) {
        try {
            if (this.jmsCtx != null)
                this.jmsCtx.close();
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            this.jmsCtx = null;
        }
    }

    private void close(InitialContext ctx) {
        try {
            if (this.ctx != null)
                this.ctx.close();
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            this.ctx = null;
        }
    }
}
