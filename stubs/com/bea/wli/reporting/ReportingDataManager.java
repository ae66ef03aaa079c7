// Stand-in for Oracle Service Bus' com.bea.wli.reporting.ReportingDataManager, which hands what the
// pipelines' Report actions report to the reporting provider. Here that is OSB's JMS reporting
// provider: each report becomes the JMS ObjectMessage it puts on its queue
// wli.reporting.jmsprovider.queue (a ReportMessage with the report as metadata; int properties
// MSGTYPE 1 = report data, REPORTINGDATATYPE 1 = text, 2 = XML). The queue is kept in memory; the
// host's reporting MDB takes the messages with receive().
package com.bea.wli.reporting;

import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.bea.wli.sb.context.MessageContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.xmlbeans.XmlObject;

public class ReportingDataManager {

    private static final ReportingDataManager MANAGER = new ReportingDataManager();

    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    public static ReportingDataManager getManager() {
        return MANAGER;
    }

    public void handle(MessagecontextDocument report, String data, MessageContext context) throws JMSException {
        send(new ReportMessage(report, data, null, null), 1);
    }

    public void handle(MessagecontextDocument report, XmlObject data, MessageContext context) throws JMSException {
        send(new ReportMessage(report, null, data, null), 2);
    }

    /** The next message of the reporting queue, waiting up to timeoutMillis; null when none came. */
    public Message receive(long timeoutMillis) throws InterruptedException {
        return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void send(ReportMessage reportMessage, int dataType) throws JMSException {
        ActiveMQObjectMessage msg = new ActiveMQObjectMessage();
        msg.setObject(reportMessage);
        msg.setIntProperty("MSGTYPE", 1);
        msg.setIntProperty("REPORTINGDATATYPE", dataType);
        queue.add(msg);
    }
}
