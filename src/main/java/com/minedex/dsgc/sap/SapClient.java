/*
 * Wraps one JCo destination built from a SapConfiguration. The static connect factory writes a
 * .jcoDestination properties file named after the connection id, then resolves the destination by
 * that id. After that the instance looks up function modules, renders their parameters as XSD and
 * lists the custom function modules. loadAllRfc and loadAllRfcToDB both call RFC_FUNCTION_SEARCH
 * for names matching Z*: the first returns the rows, the second replaces the contents of table
 * DSGC_SAP_FUNC with them. Both share a 30-second throttle kept in static fields guarded by
 * lockObj, so it spans every SapClient in the JVM.
 */
package com.minedex.dsgc.sap;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.osb.rfc.RFCMethod;
import com.minedex.dsgc.osb.rfc.RFCMethodBuilder;
import com.minedex.dsgc.osb.rfc.RFCParameter;
import com.minedex.dsgc.osb.rfc.utils.XmlFormatUtils;
import com.minedex.dsgc.sap.bean.RFCInformation;
import com.minedex.dsgc.sap.bean.SapConfiguration;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SapClient {

    /**
     * Held so connect() can read the connection values; the static factory sets it before connect
     * runs.
     */
    private SapConfiguration cfg;
    /**
     * Null until connect() succeeds and null again after disConnection; the methods that use it
     * directly assume it is set.
     */
    private JCoDestination jcoClient;
    private static Object lockObj = new Object();
    /**
     * Minimum gap between full function lists: 30 * 1000 = 30000 ms.
     */
    private static long minLoadAllDiffTimeInMills = 30*1000;
    /**
     * Starts one full gap in the past, so the first list request after class load passes the time
     * check at once.
     */
    private static long lastLoadAllRfcTimeInMills = System.currentTimeMillis() - minLoadAllDiffTimeInMills;

    /**
     * A blank or null name returns null without contacting SAP; any other name is looked up
     * through the destination's repository.
     */
    public JCoFunction getFunction(String rfcName) throws JCoException {
        if (rfcName == null || rfcName.trim().length() == 0) {
            return null;
        }
        return jcoClient.getRepository().getFunction(rfcName);
    }

    public JCoRepository getRepository() throws JCoException {
        return jcoClient.getRepository();
    }

    public JCoDestination getDestination() throws JCoException {
        return jcoClient;
    }

    /**
     * Builds the XSD from the function's import and export parameter metadata only, one
     * RFCParameter per field, marked "I" or "O". Returns null for a blank name or when no function
     * came back.
     */
    public String getRfcXsd1(String rfcName) throws JCoException {
        JCoFunction rfc = getFunction(rfcName);
        if (rfc != null) {
            List<RFCParameter> lst = new ArrayList<>();
            JCoParameterList inputParList = rfc.getImportParameterList();
            if (inputParList != null) {
                for (int i = 0; i < inputParList.getListMetaData().getFieldCount(); i++) {
                    RFCParameter r = new RFCParameter(inputParList.getListMetaData(), i, "I", 1);
                    lst.add(r);
                }
            }

            JCoParameterList outputParList = rfc.getExportParameterList();
            if (outputParList != null) {
                for (int i = 0; i < outputParList.getListMetaData().getFieldCount(); i++) {
                    RFCParameter r = new RFCParameter(outputParList.getListMetaData(), i, "O", 1);
                    lst.add(r);
                }
            }

            // The parameters are attached to an RFCMethod so its toXSDString can render them, and
            // the resulting text is then pretty-printed.
            RFCMethod rfm = new RFCMethod(rfc.getName(), "");
            rfm.children = lst;

            return XmlFormatUtils.formatDocument(rfm.toXSDString());
        }

        return null;
    }

    /**
     * Unlike getRfcXsd1, this leaves parameter collection to RFCMethodBuilder, which is given this
     * client; the XSD is rendered from r after buildParams has run on it.
     */
    public String getRfcXsd(String rfcName) throws Exception {
        RFCMethod r = new RFCMethod(rfcName, "");

        RFCMethodBuilder b = new RFCMethodBuilder(this);

        b.buildParams(r);

        return XmlFormatUtils.formatDocument(r.toXSDString());
    }

    /**
     * Returns the Z* function modules as RFCInformation rows, or null when called within 30
     * seconds of the last recorded list time.
     */
    public List<RFCInformation> loadAllRfc() throws Exception {
        List<RFCInformation> res = null;
        boolean canLoad = false;
        // Only the time check holds the lock; the SAP call itself runs outside it.
        synchronized (lockObj) {
            if (System.currentTimeMillis()-lastLoadAllRfcTimeInMills>=minLoadAllDiffTimeInMills) {
                canLoad=true;
            }
        }

        if (canLoad) {
            JCoFunction rfc = jcoClient.getRepository().getFunction("RFC_FUNCTION_SEARCH");
            // Z* restricts the search to function names starting with Z, and * allows any function
            // group.
            rfc.getImportParameterList().setValue("FUNCNAME", "Z*");
            rfc.getImportParameterList().setValue("GROUPNAME", "*");
            rfc.execute(jcoClient);

            // FUNCTIONS holds one row per match; setRow moves the table cursor so the following
            // getString calls read that row.
            JCoTable table = rfc.getTableParameterList().getTable("FUNCTIONS");
            int size = table.getNumRows();
            res = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                table.setRow(i);
                RFCInformation row = new RFCInformation();
                row.setFuncName(table.getString("FUNCNAME"));
                row.setFuncDesc(table.getString("STEXT"));
                row.setFuncGroup(table.getString("GROUPNAME"));
                res.add(row);
            }
        }

        // The time is recorded on every call that returns normally, even a throttled one, so calls
        // less than 30 seconds apart keep pushing the window forward.
        synchronized (lockObj) {
            lastLoadAllRfcTimeInMills=System.currentTimeMillis();
        }
        return res;
    }

    /**
     * Returns the number of rows SAP reported, -1 when throttled, or 0 when nothing matched; in
     * the 0 case the database is left unchanged. The count includes rows whose FUNCNAME is null,
     * although those rows are not inserted.
     */
    public int loadAllRfcToDB(String loginUser) throws Exception {
        int syncSize = 0;
        boolean canLoad = false;
        synchronized (lockObj) {
            if (System.currentTimeMillis()-lastLoadAllRfcTimeInMills>=minLoadAllDiffTimeInMills) {
                canLoad=true;
            }
        }

        if (canLoad) {
            JCoFunction rfc = jcoClient.getRepository().getFunction("RFC_FUNCTION_SEARCH");
            rfc.getImportParameterList().setValue("FUNCNAME", "Z*");
            rfc.getImportParameterList().setValue("GROUPNAME", "*");
            rfc.execute(jcoClient);

            JCoTable table = rfc.getTableParameterList().getTable("FUNCTIONS");
            int size = table.getNumRows();
            if (size>0) {
                syncSize = size;
                Connection conn=null;
                PreparedStatement ps=null;
                PreparedStatement delPs = null;
                boolean isAutoCommit = false;
                try {
                    conn = DSUtils.getDSGCDBConnect();
                    // A null user is stored as "-1" in both audit columns.
                    String uid = loginUser == null ? "-1" : loginUser;

                    // The delete and the inserts run as one transaction. Autocommit is switched
                    // off only if it was on, and switched back afterwards, so the connection is
                    // returned in its earlier mode.
                    isAutoCommit = conn.getAutoCommit();
                    if (isAutoCommit) {
                        conn.setAutoCommit(false);
                    }

                    // Every existing row is removed first, so after the commit the table holds
                    // exactly this search's result.
                    delPs = conn.prepareStatement("delete from DSGC_SAP_FUNC");
                    delPs.executeUpdate();

                    ps = conn.prepareStatement("insert into DSGC_SAP_FUNC(func_name,func_group,func_desc,CREATED_BY,LAST_UPDATED_BY) values(?,?,?,?,?)");
                    for (int i = 0; i < size; i++) {
                        table.setRow(i);
                        String rfcName = table.getString("FUNCNAME");
                        if (rfcName != null) {
                            ps.setString(1, rfcName);
                            ps.setString(2, table.getString("GROUPNAME"));
                            ps.setString(3, table.getString("STEXT"));
                            ps.setString(4, uid);
                            ps.setString(5, uid);
                            ps.addBatch();
                        }
                    }
                    ps.executeBatch();
                    conn.commit();

                    if (isAutoCommit) {
                        conn.setAutoCommit(true);
                    }


                } catch (Exception e) {
                    // The rollback restores the previous rows and the exception is rethrown. The
                    // load time is then not recorded, so an immediate retry is not throttled.
                    if (conn != null) {
                        conn.rollback();
                        if (isAutoCommit) {
                            conn.setAutoCommit(true);
                        }
                    }
                    throw e;
                } finally {
                    DSUtils.close(delPs);
                    DSUtils.close(ps);
                    DSUtils.close(conn);
                }

            }

            // Recorded only for a load that reaches this point, including one that found no rows.
            synchronized (lockObj) {
                lastLoadAllRfcTimeInMills=System.currentTimeMillis();
            }
        }else {
            syncSize = -1;
        }

        return syncSize;
    }

    /**
     * cfg is stored before connect() runs because connect reads the host, user and id from it.
     */
    public static SapClient connect(SapConfiguration cfg) throws Exception {
        SapClient sc = new SapClient();
        sc.cfg = cfg;
        sc.connect();
        return sc;
    }

    /**
     * The language is fixed to zh. The pool keeps up to 10 idle connections and allows at most 50
     * at once.
     */
    private void connect() throws Exception {
        Properties connProp = new Properties();
        connProp.setProperty("jco.client.ashost", cfg.getHost());
        connProp.setProperty("jco.client.sysnr", cfg.getSysnr());
        connProp.setProperty("jco.client.client", cfg.getClient());
        connProp.setProperty("jco.client.user", cfg.getUser());
        connProp.setProperty("jco.client.passwd", cfg.getPassword());
        connProp.setProperty("jco.client.lang", "zh");

        connProp.setProperty("jco.destination.pool_capacity", "10");
        connProp.setProperty("jco.destination.peak_limit", "50");

        // The file must exist before getDestination runs, because JCo's default destination
        // provider resolves a name by reading <name>.jcoDestination from the working directory.
        persistDestinationFile(connProp, cfg.getConnId());

        jcoClient = JCoDestinationManager.getDestination(cfg.getConnId());

    }

    /**
     * Rejects any name whose file would land outside the current working directory; for example
     * "../x" resolves to the parent directory and throws IOException. The file is marked for
     * deletion when the JVM exits.
     */
    private void persistDestinationFile(Properties destinationProperties, String mFileName) throws IOException {
        File jcoDestinationFile = new File(mFileName + ".jcoDestination");
        File baseDir = new File(".").getCanonicalFile();
        File parentDir = jcoDestinationFile.getCanonicalFile().getParentFile();
        if (parentDir == null || !parentDir.equals(baseDir)) {
            throw new IOException("Invalid destination name: " + mFileName);
        }
        jcoDestinationFile.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(jcoDestinationFile);
        try {
            destinationProperties.store(fos, "Property for JCo Connection !!!");

        } finally {
            fos.close();
        }
    }

    /**
     * Only drops the reference: later calls that use jcoClient directly will fail, and isAlive
     * returns false.
     */
    public void disConnection(){
        jcoClient = null;
    }

    /**
     * Returns true only after a successful ping. When a destination is set, an unreachable system
     * makes ping throw, so the method never returns false in that case.
     */
    public boolean isAlive() throws Exception{
        if (jcoClient != null) {
            jcoClient.ping();
            return true;
        }else {
            return false;
        }
    }

}
