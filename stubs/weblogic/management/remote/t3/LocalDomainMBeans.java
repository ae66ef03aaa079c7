/*
 * Stand-in for the MBeans of a WebLogic domain runtime MBean server, served from this JVM (see
 * ClientProvider): the DomainRuntimeService and one ServerRuntime (this JVM, named by the system
 * property weblogic.Name, default AdminServer) with its JVMRuntime and ThreadPoolRuntime, holding
 * the attributes the code reads, taken from this JVM's Runtime and ThreadMXBean. Further MBeans
 * (e.g. OSB session and configuration MBeans) are added with one register call each in server().
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class LocalDomainMBeans {

    public interface DomainRuntimeServiceMBean {
        ObjectName[] getServerRuntimes();
    }

    public interface ServerRuntimeMBean {
        String getName();

        String getState();

        ObjectName getJVMRuntime();

        ObjectName getThreadPoolRuntime();
    }

    public interface JVMRuntimeMBean {
        long getHeapSizeMax();

        long getHeapSizeCurrent();

        long getHeapFreeCurrent();

        int getHeapFreePercent();
    }

    public interface ThreadPoolRuntimeMBean {
        int getExecuteThreadTotalCount();

        /** Threads held up: here the threads of this JVM blocked on a monitor. */
        int getHoggingThreadCount();
    }

    /** This JVM's MBean server, with the WebLogic MBeans registered on first use. */
    public static synchronized MBeanServer server() throws IOException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            String server = System.getProperty("weblogic.Name", "AdminServer");
            ObjectName serverRuntime = new ObjectName("com.bea:Name=" + server + ",Type=ServerRuntime");
            ObjectName jvmRuntime = new ObjectName("com.bea:Name=" + server + ",ServerRuntime=" + server + ",Type=JVMRuntime");
            ObjectName threadPool = new ObjectName("com.bea:Name=ThreadPoolRuntime,ServerRuntime=" + server + ",Type=ThreadPoolRuntime");
            register(mbs, "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                    DomainRuntimeServiceMBean.class, () -> new ObjectName[]{serverRuntime});
            register(mbs, serverRuntime.toString(), ServerRuntimeMBean.class, new ServerRuntimeMBean() {
                public String getName() {
                    return server;
                }

                // Always RUNNING, where a WebLogic server reports its current state, such as
                // STARTING or SHUTDOWN.
                public String getState() {
                    return "RUNNING";
                }

                public ObjectName getJVMRuntime() {
                    return jvmRuntime;
                }

                public ObjectName getThreadPoolRuntime() {
                    return threadPool;
                }
            });
            register(mbs, jvmRuntime.toString(), JVMRuntimeMBean.class, new JVMRuntimeMBean() {
                public long getHeapSizeMax() {
                    return Runtime.getRuntime().maxMemory();
                }

                public long getHeapSizeCurrent() {
                    return Runtime.getRuntime().totalMemory();
                }

                public long getHeapFreeCurrent() {
                    return Runtime.getRuntime().freeMemory();
                }

                public int getHeapFreePercent() {
                    Runtime rt = Runtime.getRuntime();
                    return (int) ((rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) * 100 / rt.maxMemory());
                }
            });
            register(mbs, threadPool.toString(), ThreadPoolRuntimeMBean.class, new ThreadPoolRuntimeMBean() {
                // Counts every thread of this JVM, not the threads of an execute pool as WebLogic
                // does.
                public int getExecuteThreadTotalCount() {
                    return ManagementFactory.getThreadMXBean().getThreadCount();
                }

                public int getHoggingThreadCount() {
                    int blocked = 0;
                    for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                        if (t.getThreadState() == Thread.State.BLOCKED) {
                            blocked++;
                        }
                    }
                    return blocked;
                }
            });
            LocalOsbMBeans.register(mbs);
        } catch (Exception e) {
            throw new IOException("Cannot register the WebLogic MBeans", e);
        }
        return mbs;
    }

    /** Registers impl under name with the attributes and operations of intf, unless registered. */
    public static <T> void register(MBeanServer mbs, String name, Class<T> intf, T impl) throws Exception {
        ObjectName on = new ObjectName(name);
        if (!mbs.isRegistered(on)) {
            mbs.registerMBean(new StandardMBean(impl, intf), on);
        }
    }
}
