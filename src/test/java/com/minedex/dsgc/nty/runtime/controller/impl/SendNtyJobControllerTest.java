/*
 * Runs TC_SEND_NTY_JOB's polling pass in the test thread. It queues notifications with
 * PushNtyUtils, lets a fresh controller claim the due jobs and run each handler, then checks the
 * requests NtyEndpoints recorded and the rows moved to DSGC_NTY_JOB_HIS. The endpoints, and the
 * FND_PROPERTIES URLs that point at them, are set up once before any test.
 */
package com.minedex.dsgc.nty.runtime.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.nty.NtyEndpoints;
import com.minedex.dsgc.nty.entities.PushNtyBean;
import com.minedex.dsgc.nty.runtime.controller.NtyControllerFactory;
import com.minedex.dsgc.nty.utils.PushNtyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TC_SEND_NTY_JOB: the controller claims the due notifications and its handlers send them through
 * NoticePush to mail, SMS, WeCom and DingTalk endpoints served on 127.0.0.1.
 */
class SendNtyJobControllerTest {

    @BeforeAll
    static void init() throws Exception {
        NtyEndpoints.start();
    }

    /**
     * Queues count identical SERV_EXCPT notifications for to. A retry interval of 0 makes a failed
     * job due again on the very next pass, and retryLimit is how many times it may be retried.
     */
    private static void push(String to, int count, long retryLimit) {
        List<PushNtyBean> beans = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PushNtyBean b = new PushNtyBean(to, "SERV_EXCPT", "服务接口异常通知", "检测到1次失败");
            b.setCntText("svc(S1)发生1次失败");
            b.setCntFormat("{\"details\":[{\"servNo\":\"S1\",\"servName\":\"svc\",\"trackId\":\"T1\",\"token\":\"tk\"}]}");
            b.setMnLevel(1);
            b.setRetryInterval(0);
            b.setRetryLimit(retryLimit);
            beans.add(b);
        }
        assertEquals("S", PushNtyUtils.pushNty(beans).getRtnCode());
    }

    /** One polling pass of the controller: claim the due jobs and run each one's handler. */
    private static void sendDueJobs() {
        // A new controller per pass; it claims at most 20 due jobs.
        SendNtyJobController controller = new SendNtyJobController(NtyControllerFactory.TC_NTY_JOB);
        for (Object task : controller.getTaskList(20)) {
            if (task != null) {
                // The handler gets a plain lock object and this controller's thread limit, and
                // run() sends in the calling thread, so all calls are recorded before the pass
                // returns.
                controller.getHandlerInstance(new Object(), new ThreadLimitUtils(NtyControllerFactory.TC_NTY_JOB), task).run();
            }
        }
    }

    private static List<Object> history(String to) throws Exception {
        // Sorted by status, so the expected lists do not depend on the order the jobs were sent.
        return TestDb.query("select NTY_STAT from DSGC_NTY_JOB_HIS where NTY_TO = ? order by NTY_STAT", to)
                .stream().map(r -> r.get("NTY_STAT")).collect(Collectors.toList());
    }

    @Test
    void queuedNotificationGoesOutOnEveryChannelThenToHistory() throws Exception {
        // MAIL,SMS,QYWX,DD: one notification must reach all four channels.
        NtyEndpoints.user("u_all", "MAIL,SMS,QYWX,DD", "SERV_EXCPT", 10);
        push("u_all", 1, 0);
        sendDueJobs();

        assertEquals(1, NtyEndpoints.calls("/mail ").stream().filter(c -> c.contains("mailTo=u_all@x.com&subject=服务接口异常通知&content=检测到1次失败;详情如下：[1] svc(S1),token=tk,trackId=T1;")).count());
        assertEquals(1, NtyEndpoints.calls("/sms phone=13800000000&content=服务接口异常通知:检测到1次失败").size());
        assertEquals(1, NtyEndpoints.calls("\"touser\":\"wx_u_all\",\"msgtype\":\"text\",\"agentid\":1000002").size());
        // DingTalk takes three calls: a token, the user id for the phone number, and the send
        // itself with that token and user.
        assertEquals(1, NtyEndpoints.calls("/gettoken appkey=ddkey&appsecret=ddsecret").size());
        assertEquals(1, NtyEndpoints.calls("/user/get_by_mobile access_token=dd_token&mobile=13800000000").size());
        assertEquals(1, NtyEndpoints.calls("/topapi/message/corpconversation/asyncsend_v2 access_token=dd_token").stream()
                .filter(c -> c.contains("\"userid_list\":\"dd_user\"") && c.contains("\"msgtype\":\"markdown\"") && c.contains("\"agent_id\":1001")).count());
        assertEquals(List.of("S"), history("u_all"));
        // A job that was sent leaves the queue and appears once in history with status S.
        assertTrue(TestDb.query("select NTY_ID from DSGC_NTY_JOB where NTY_TO = 'u_all'").isEmpty());
    }

    @Test
    void failedSendIsTriedAgainUpToItsLimit() throws Exception {
        NtyEndpoints.user("fail", "MAIL", "SERV_EXCPT", 10);
        push("fail", 1, 1);
        sendDueJobs();
        // After the first failed mail the job stays queued with status F, since one retry is left.
        assertEquals("F", TestDb.query("select NTY_STAT from DSGC_NTY_JOB where NTY_TO = 'fail'").get(0).get("NTY_STAT"));
        sendDueJobs();
        // The second pass tries once more; with the limit used up, the job goes to history as F.
        assertEquals(2, NtyEndpoints.calls("mailTo=fail@x.com").size());
        assertEquals(List.of("F"), history("fail"));
    }

    @Test
    void pastTheUserQuotaOneSummaryGoesOutInstead() throws Exception {
        // A quota of 1 for the sources SERV_EXCPT and MN, with eight notifications queued at once.
        NtyEndpoints.user("u_lim", "MAIL", "SERV_EXCPT,MN", 1);
        push("u_lim", 8, 0);
        sendDueJobs();

        List<String> mails = NtyEndpoints.calls("mailTo=u_lim@x.com");
        assertEquals(3, mails.size());
        assertEquals(1, mails.stream().filter(c -> c.contains("subject=ESB服务治理平台通知提醒&content=您有超过6通知待处理，其中SERV_EXCPT共6个")).count());
        // The test expects three mails, one of them the summary counting 6 SERV_EXCPT notices, and
        // the eight jobs in history as six C and two S.
        assertEquals(List.of("C", "C", "C", "C", "C", "C", "S", "S"), history("u_lim"));
    }
}
