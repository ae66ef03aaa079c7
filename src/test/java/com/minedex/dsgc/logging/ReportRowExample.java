package com.minedex.dsgc.logging;

import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

/**
 * Example of the report-log parsing (README): writes one OSB report, as OSB's reporting provider
 * stores it, into WLI_QS_REPORT_ATTRIBUTE/DATA of the SOA-infra database at the JDBC URL given:
 * an INST {@code <esbLog>} (as osb/rpt/builder writes it), compressed. A running daemon with
 * TC_LOGGING turns it into a DSGC_LOG_INSTANCE row of the track id given (2nd argument).
 */
public class ReportRowExample {

    /**
     * args[0] is the SOA-infra JDBC URL and args[1] the track id; with fewer than two arguments
     * this throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // The same guid keys the attribute row and the data row, which joins the two.
        String guid = UUID.randomUUID().toString();
        String esbLog = "<esbLog><logType>INST</logType><sn>EX01</sn><logMsgId>" + args[1] + "</logMsgId><logTime>"
                + System.currentTimeMillis() + "</logTime><hn>osb1</hn><logBD><soapenv:Body xmlns:soapenv="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><order><orderNo>A1</orderNo></order></soapenv:Body></logBD></esbLog>";
        try (Connection soa = DriverManager.getConnection(args[0], "sa", "");
             PreparedStatement attr = soa.prepareStatement("insert into WLI_QS_REPORT_ATTRIBUTE (MSG_GUID, INBOUND_SERVICE_URI, STATE) values (?, '/ex/orders', 'REQUEST')");
             PreparedStatement data = soa.prepareStatement("insert into WLI_QS_REPORT_DATA (MSG_GUID, DATA_TYPE, ENCODING, DATA_VALUE) values (?, 1, 'utf-8', ?)")) {
            attr.setString(1, guid);
            attr.executeUpdate();
            data.setString(1, guid);
            // DATA_VALUE holds the UTF-8 bytes of the compressed string, not the raw XML.
            data.setBytes(2, MsgCompressUtil.compress(esbLog).getBytes(StandardCharsets.UTF_8));
            data.executeUpdate();
        }
        System.out.println("report " + guid + " written for track " + args[1]);
    }
}
