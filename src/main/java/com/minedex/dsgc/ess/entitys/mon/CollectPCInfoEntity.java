/*
 * Offline job that samples this host's CPU, memory, disk I/O, network and disk usage through the
 * work collectors and writes each sample to its own DSGC_PC_* table. All inserts share one
 * connection obtained by key, and each row is tagged with a random UUID and the server name
 * configured under PC_INFO_COLLECTION_SERVER_NAME. CPU, memory, I/O and network each produce a
 * single row written immediately, while disks produce one row per map returned by
 * DiskUsage.collect, sent as one batch. Statements and the connection are closed in finally, and
 * any exception stops the remaining inserts and propagates.
 */
package com.minedex.dsgc.ess.entitys.mon;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.entitys.OfflineJobEntity;
import com.minedex.dsgc.ess.entitys.mon.work.CpuUsage;
import com.minedex.dsgc.ess.entitys.mon.work.DiskUsage;
import com.minedex.dsgc.ess.entitys.mon.work.IoUsage;
import com.minedex.dsgc.ess.entitys.mon.work.MemUsage;
import com.minedex.dsgc.ess.entitys.mon.work.NetUsage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectPCInfoEntity extends OfflineJobEntity {

    //获取服务器名称
    private String serverName = CommonUtils.getSpecifiedServerName("PC_INFO_COLLECTION_SERVER_NAME");

    /**
     * The steps run in a fixed order, so a failure in a later collector leaves the earlier rows
     * already executed.
     */
    @Override
    public boolean exeSchedulingJob() throws Exception {
        PreparedStatement saveCpuInfoPs = null;
        PreparedStatement saveMemInfoPs = null;
        PreparedStatement saveIOInfoPs = null;
        PreparedStatement saveNatInfoPs = null;
        PreparedStatement saveDiscInfoPs = null;
        Connection conn = null;

        try {
            // The connection is looked up by the key TC_ESS_OFFLINE_PC_INFO_COLLECTION and shared
            // by all five statements.
            conn = DSUtils.getConnectionByKey("TC_ESS_OFFLINE_PC_INFO_COLLECTION");
            //cpu使用率
            String cpuUsage = new CpuUsage().collect();
            String sqlCpu = "insert into dsgc_pc_cpu_info (id,server,usage) values (?,?,?)";
            saveCpuInfoPs = conn.prepareStatement(sqlCpu);
            saveCpuInfoPs.setString(1, UUID.randomUUID().toString());
            saveCpuInfoPs.setString(2, serverName);
            saveCpuInfoPs.setString(3, cpuUsage);
            saveCpuInfoPs.executeUpdate();
            //memUsage 内存使用率，freeMem 剩余内存，totalMem 物理内存总量
            Map<String, String> mem = new MemUsage().collect();
            String memUsage = mem.get("memUsage");
            String freeMemStr = mem.get("freeMem");
            String totalMemStr = mem.get("totalMem");
            String sqlMem = "insert into DSGC_PC_MEM_INFO (id,server,usage,mem_free,mem_use,mem_total) values (?,?,?,?,?,?)";
            // Float.parseFloat throws NullPointerException on a missing key and
            // NumberFormatException on non-numeric text, which aborts the job before the memory
            // row is written.
            float freeMem = Float.parseFloat(freeMemStr);
            float totalMem = Float.parseFloat(totalMemStr);
            saveMemInfoPs = conn.prepareStatement(sqlMem);

            saveMemInfoPs.setString(1, UUID.randomUUID().toString());
            saveMemInfoPs.setString(2, serverName);
            // String concatenation turns a null usage value into the text "null" rather than an
            // SQL null.
            saveMemInfoPs.setString(3, memUsage+"");
            saveMemInfoPs.setString(4, freeMem+ "");
            // Used memory is derived as total minus free, e.g. 16384.0 - 4096.0 = 12288.0, and is
            // written as the string "12288.0".
            saveMemInfoPs.setString(5, (totalMem - freeMem)+"");
            saveMemInfoPs.setString(6, totalMem + "");
            saveMemInfoPs.executeUpdate();

            //IO使用率
            String ioUsage = new IoUsage().collect();
            String sqlIo = "insert into DSGC_PC_IO_INFO (id,server,usage) values (?,?,?)";
            saveIOInfoPs = conn.prepareStatement(sqlIo);
            saveIOInfoPs.setString(1,UUID.randomUUID().toString());
            saveIOInfoPs.setString(2,serverName);
            // As with memory, a null I/O reading is stored as the text "null".
            saveIOInfoPs.setString(3,ioUsage+"");
            saveIOInfoPs.executeUpdate();

            //网络使用率
            //netUsage 网络带宽的使用率，curSpec 本节点网络速度
            Map<String, String> net = new NetUsage().collect();
            String netUsage = net.get("netUsage");
            String curSpec = net.get("curSpec");
            String sqlNet = "insert into DSGC_PC_NET_INFO (id,server,usage,CUR_SPEC) values (?,?,?,?)";
            saveNatInfoPs = conn.prepareStatement(sqlNet);
            saveNatInfoPs.setString(1,UUID.randomUUID().toString());
            saveNatInfoPs.setString(2,serverName);
            // NetUsage.collect always supplies both keys, clamped to zero or more, so these values
            // are numeric strings.
            saveNatInfoPs.setString(3,netUsage+"");
            saveNatInfoPs.setString(4,curSpec+"");
            saveNatInfoPs.executeUpdate();


            //磁盘使用率
//            磁盘可能有多块，每采集一次，就往数据库添加多条记录
//            id为UUID，server为服务器名字，disk_name为本磁盘名字，usage为磁盘使用率,total_space为本盘的总容量,free_space为本盘的剩余容量
            List<Map<String, String>> dirList = DiskUsage.collect();
            // DiskUsage.collect returns a list even when df fails, so this branch is normally
            // taken and an empty list simply queues no rows.
            if (dirList != null){
                String sql = "insert into DSGC_PC_DISK_INFO (id,server,disk_name,usage,total_space,free_space) values (?,?,?,?,?,?)";
                saveDiscInfoPs = conn.prepareStatement(sql);
                Iterator<Map<String, String>> dirIter = dirList.iterator();
                while (dirIter.hasNext()){
                    Map<String, String> dirInfoMap = dirIter.next();
                    // Null entries are skipped; entries missing a key bind null for that column.
                    if (dirInfoMap != null){
                        String diskName = dirInfoMap.get("diskName");
                        String percent = dirInfoMap.get("percent");
                        String totalSpace = dirInfoMap.get("totalSpace");
                        String freeSpace = dirInfoMap.get("freeSpace");
                        saveDiscInfoPs.setString(1, UUID.randomUUID().toString());
                        saveDiscInfoPs.setString(2, serverName);
                        saveDiscInfoPs.setString(3, diskName);
                        saveDiscInfoPs.setString(4, percent);
                        saveDiscInfoPs.setString(5, totalSpace);
                        saveDiscInfoPs.setString(6, freeSpace);
                        saveDiscInfoPs.addBatch();
                    }

                }
                saveDiscInfoPs.executeBatch();
            }

        }finally{
            // Statements are closed before the connection, including those never prepared because
            // an earlier step threw.
            DSUtils.close(saveCpuInfoPs);
            DSUtils.close(saveMemInfoPs);
            DSUtils.close(saveIOInfoPs);
            DSUtils.close(saveNatInfoPs);
            DSUtils.close(saveDiscInfoPs);
            DSUtils.close(conn);
        }
        // Returns true only when every insert completed; otherwise the exception propagates out of
        // the job.
        return true;
    }

    /**
     * Resolves the local host address and discards it, printing the stack trace if the name cannot
     * be resolved.
     */
    public static void main(String[] args) {
        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
