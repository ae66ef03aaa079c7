// Stand-in for Oracle Service Bus' stock reporting MDB
// com.bea.wli.reporting.jmsprovider.runtime.ReportingMDB, the listener on the JMS reporting queue:
// onMessage stores a report (MSGTYPE 1) in OSB's reporting data store, the tables
// WLI_QS_REPORT_ATTRIBUTE and WLI_QS_REPORT_DATA of the SOA-infra database (reached as the daemon
// reaches it, DSUtils.getSoaInfraDBConnect()), where the daemon's report-log job reads them.
package com.bea.wli.reporting.jmsprovider.runtime;

import com.bea.wli.reporting.MessageContextType;
import com.bea.wli.reporting.MessagecontextDocument;
import com.minedex.dsgc.common.utils.DSUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class ReportingMDB implements MessageListener {

    protected boolean instrumentationFlag = false;
    protected final AtomicLong startTime = new AtomicLong();
    protected final AtomicLong endTime = new AtomicLong();

    protected void updateStartTime(long time) {
        startTime.set(time);
    }

    protected void updateEndTime(long time) {
        endTime.set(time);
    }

    public void onMessage(Message msg) {
        try (Connection conn = DSUtils.getSoaInfraDBConnect()) {
            if (msg.getIntProperty("MSGTYPE") != 1) {
                return;
            }
            ReportMessage report = (ReportMessage) ((ObjectMessage) msg).getObject();
            MessageContextType ctx = ((MessagecontextDocument) report.getMetadata()).getMessagecontext();
            String guid = UUID.randomUUID().toString();
            Timestamp ts = new Timestamp(ctx.getTimestamp().getTimeInMillis());
            try (PreparedStatement ps = conn.prepareStatement("insert into WLI_QS_REPORT_ATTRIBUTE (MSG_GUID, DB_TIMESTAMP,"
                    + " LOCALHOST_TIMESTAMP, INBOUND_SERVICE_URI, INBOUND_OPERATION, STATE, NODE, PIPELINE_NAME, STAGE_NAME, MSG_LABELS)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, guid);
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ps.setTimestamp(3, ts);
                ps.setString(4, ctx.getInboundEndpoint().getTransport().getUri());
                ps.setString(5, ctx.getInboundEndpoint().getService() == null ? null : ctx.getInboundEndpoint().getService().getOperation());
                ps.setString(6, String.valueOf(ctx.getOrigin().getState()));
                ps.setString(7, ctx.getOrigin().getNode());
                ps.setString(8, ctx.getOrigin().getPipeline());
                ps.setString(9, ctx.getOrigin().getStage());
                ps.setString(10, ctx.getLabels());
                ps.executeUpdate();
            }
            int dataType = msg.getIntProperty("REPORTINGDATATYPE");
            String data = dataType == 2 ? report.getXmlPayload().xmlText() : report.getStrPayload();
            if (data != null) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "insert into WLI_QS_REPORT_DATA (MSG_GUID, DATA_TYPE, ENCODING, DATA_VALUE) values (?, ?, ?, ?)")) {
                    ps.setString(1, guid);
                    ps.setString(2, String.valueOf(dataType));
                    ps.setString(3, "utf-8");
                    ps.setBytes(4, data.getBytes(StandardCharsets.UTF_8));
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("report not stored", e);
        }
    }
}
