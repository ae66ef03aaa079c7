/*
 * Offline job that reads runtime figures for each server in a WebLogic domain over JMX and stores
 * one row per server in DSGC_SERVER_INFO. exeSchedulingJob opens a JMX connector with admin
 * credentials and hands it, with the domain runtime service name, to getServerInfo. getServerInfo
 * walks the ServerRuntimes list, reads thread pool and JVM attributes for each server, and batches
 * one insert per server. Both the connector and the database resources are closed in finally
 * blocks, so exceptions propagate to the caller after cleanup.
 */
package com.minedex.dsgc.ess.entitys.mon;

import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.entitys.OfflineJobEntity;
import com.minedex.dsgc.wls.utils.MBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class CollectJVMInfoEntity extends OfflineJobEntity {
    /**
     * The nine placeholders bind, in order, id, server, mem_usage, thread_usage, service_status,
     * the two thread counts, mem_total and mem_use, while cpu_usage always receives the literal
     * string 'NULL' rather than an SQL null.
     */
    public static final String insertJVMInfoSql="insert into DSGC_SERVER_INFO (id,server,cpu_usage,mem_usage,thread_usage,service_status,execute_thread_total_count,active_exe_thread_count,mem_total, mem_use) values (?,?,'NULL',?,?,?,?,?,?,?)";

    /**
     * Reads ServerRuntimes from the given runtime service MBean, then fetches each server's
     * ThreadPoolRuntime and JVMRuntime child MBeans by name and queries their attributes.
     */
    public void getServerInfo(JMXConnector connector,ObjectName runtimeService) throws Exception{
        Connection conn = null;
        PreparedStatement insertPs = null;
        try {
            MBeanServerConnection mb=connector.getMBeanServerConnection();
            ObjectName[] serverRT=(ObjectName[]) mb.getAttribute(runtimeService,"ServerRuntimes");
            if(serverRT != null){
                // The database connection and statement are created only when the server list is
                // non-null, and are reused for every row in the loop.
                conn = DSUtils.getDSGCDBConnect();
                insertPs = conn.prepareStatement(insertJVMInfoSql);
                for(int i=0;i<serverRT.length;i++) {
                    ObjectName threadRT = (ObjectName) mb.getAttribute(serverRT[i], "ThreadPoolRuntime");
                    ObjectName jvmRT = (ObjectName) mb.getAttribute(serverRT[i], "JVMRuntime");
                    String server=(String)mb.getAttribute(serverRT[i], "Name");
                    String serviceStatus=(String)mb.getAttribute(serverRT[i], "State");
                    // mem_usage is filled from HeapFreePercent, so it holds the free share of the
                    // heap, not the used share.
                    String memUsage = mb.getAttribute(jvmRT,"HeapFreePercent").toString();
                    String executeThreadTotalCount = mb.getAttribute(threadRT,"ExecuteThreadTotalCount").toString();
                    // The active thread figure is taken from HoggingThreadCount.
                    String activeExeThreadCount = mb.getAttribute(threadRT,"HoggingThreadCount").toString();
                    String memTotal = mb.getAttribute(jvmRT,"HeapSizeMax").toString();//内存总大小
                    // Used heap is current size minus current free, e.g. 1024 - 300 = 724.
                    String memUse = ((Long) mb.getAttribute(jvmRT,"HeapSizeCurrent")) - ((Long) mb.getAttribute(jvmRT,"HeapFreeCurrent"))+"";//内存使用量
                    //TODO 有可能出现除数为0的情况，需要做个判断
                    double execCount = Integer.parseInt(activeExeThreadCount)/1.0/Integer.parseInt(executeThreadTotalCount);
                    // Thread usage is hogging threads over total execute threads, e.g. 5 / 1.0 /
                    // 20 = 0.25, stored as "0.25"; the division by 1.0 on the line above forces
                    // floating-point division.
                    String threadUsage = String.valueOf(execCount);
                    // Each row gets a fresh random UUID as its id, so repeated runs never collide
                    // on the key.
                    insertPs.setString(1, UUID.randomUUID().toString());
                    insertPs.setString(2, server);
                    insertPs.setString(3, memUsage);
                    insertPs.setString(4, threadUsage);
                    insertPs.setString(5, serviceStatus);
                    insertPs.setString(6, executeThreadTotalCount);
                    insertPs.setString(7, activeExeThreadCount);
                    insertPs.setString(8, memTotal);
                    insertPs.setString(9, memUse);
                    // Rows are only queued here; all servers are written together by the single
                    // executeBatch after the loop.
                    insertPs.addBatch();
                }
            }
            insertPs.executeBatch();
        } finally{
            // The statement is closed before the connection it came from.
            DSUtils.close(insertPs);
            DSUtils.close(conn);
        }
    }


    @Override
    protected boolean exeSchedulingJob() throws Exception {
        JMXConnector connector = null;
        try {
            // Domain runtime service MBean, whose ServerRuntimes attribute lists one runtime MBean
            // per running server in the domain.
            ObjectName runtimeService = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
            // The connector is built from the current environment info with admin user credentials
            // and is closed in the finally block even when collection fails.
            connector = MBUtils.getJMXConnector(EnvInfoHelper.currentEnvInfoWithAdminUser());
            getServerInfo(connector,runtimeService);
        }finally {
            // 关闭连接
            MBUtils.close(connector);
        }
        // Reached only if getServerInfo throws nothing; any failure propagates as an exception
        // instead of a false result.
        return true;
    }

}
