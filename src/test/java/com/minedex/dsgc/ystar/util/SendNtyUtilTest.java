/*
 * Checks that SendNtyUtil.sendNtyNotice turns a service's warning rules into messages on the WeCom
 * and DingTalk RabbitMQ queues. The test builds the database, starts an in-process AMQP broker and
 * registers three users. It then writes the broker address and the agent IDs into FND_PROPERTIES
 * and refreshes both caches. After sending notices, it reads the queues back through its own
 * client connection and asserts on each message body.
 */
package com.minedex.dsgc.ystar.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.mq.AmqpBroker;
import com.minedex.dsgc.nty.NtyEndpoints;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A service's warning subscribers get its notice on the RabbitMQ queues of their channels.
 */
class SendNtyUtilTest {

    /** The messages on queue, taken off it. */
    private static List<String> drain(Channel channel, String queue) throws Exception {
        List<String> msgs = new ArrayList<>();
        // With autoAck true, basicGet removes each message it returns and gives null once the
        // queue is empty, which ends the loop; draining therefore also clears the queue for the
        // next check.
        for (GetResponse r = channel.basicGet(queue, true); r != null; r = channel.basicGet(queue, true)) {
            msgs.add(new String(r.getBody(), StandardCharsets.UTF_8));
        }
        return msgs;
    }

    @Test
    void noticeGoesToTheWeComAndDingTalkQueues() throws Exception {
        TestDb.init();
        int port = AmqpBroker.start();
        NtyEndpoints.user("u_mq", "QYWX,DD", "SERV_EXCPT", 10);
        NtyEndpoints.user("u_mq_off", "QYWX,DD", "SERV_EXCPT", 10);
        NtyEndpoints.user("u_mq_biz", "QYWX", "SERV_EXCPT", 10);
        // Any RabbitMQ_ keys already present are removed, so the keys inserted next, carrying this
        // broker's port, are the only ones.
        TestDb.update("delete from FND_PROPERTIES where PROPERTY_KEY like 'RabbitMQ_%'");
        TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values ('RabbitMQ_Host', '127.0.0.1'), ('RabbitMQ_Port', ?),"
                + " ('RabbitMQ_Username', 'guest'), ('RabbitMQ_Password', 'guest'), ('DSGC_NTY_QYWX_AGENT_ID', '1000003'),"
                + " ('DSGC_NTY_DD_AGENT_ID', '2000'), ('DSGC_NTY_LOGIN_URL', 'http://console')", port + "");
        // u_mq subscribes to both business and error failures of S_MQ, u_mq_off to neither, and
        // u_mq_biz only to business failures of S_MQ_BIZ.
        TestDb.update("insert into DSGC_SVC_WARRING_RULE (SVC_NO, USER_ID, BIZ_FAIL, ERROR_FAIL) values ('S_MQ', 'u_mq', 'Y', 'Y'), ('S_MQ', 'u_mq_off', 'N', 'N'),"
                + " ('S_MQ_BIZ', 'u_mq_biz', 'Y', 'N')");
        // The caches are reloaded after the database writes, so that sendNtyNotice sees the new
        // properties and warning rules.
        FndPropertiesHelper.refreshPropertiesMap();
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");

        SendNtyUtil.sendNtyNotice("S_MQ", "0", "订单同步(S_MQ)失败");

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        try (Connection conn = factory.newConnection(); Channel channel = conn.createChannel()) {
            List<String> qywx = drain(channel, SendNtyUtil.ESB_NTY_QYWX_MQ);
            // Exactly one message is expected, for u_mq; u_mq_off's N/N rule keeps it off both
            // queues.
            assertEquals(1, qywx.size());
            // The WeCom agent ID is expected as a bare number, whereas the DingTalk agent_id at
            // 170 is a quoted string.
            assertTrue(qywx.get(0).startsWith("{\"touser\":\"wx_u_mq\",\"msgtype\":\"text\",\"agentid\":1000003,"), qywx.get(0));
            // The text carries the service notice title, the given message, and the
            // DSGC_NTY_LOGIN_URL value in brackets.
            assertTrue(qywx.get(0).contains("服务异常通知订单同步(S_MQ)失败;【报文详情可登录监控平台[http://console]"), qywx.get(0));
            List<String> dd = drain(channel, SendNtyUtil.ESB_NTY_DD_MQ);
            assertEquals(1, dd.size());
            assertTrue(dd.get(0).startsWith("{\"phone\":\"13800000000\",\"agent_id\":\"2000\""), dd.get(0));

            SendNtyUtil.sendNtyNotice("S_MQ_BIZ", "1", "出库(S_MQ_BIZ)业务失败"); // a business failure, for a user who subscribed to those only
            // The queue was emptied by the earlier drain, so only this new notice can be on it.
            List<String> biz = drain(channel, SendNtyUtil.ESB_NTY_QYWX_MQ);
            assertEquals(1, biz.size());
            assertTrue(biz.get(0).startsWith("{\"touser\":\"wx_u_mq_biz\""), biz.get(0));
        }
    }
}
