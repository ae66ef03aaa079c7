package com.minedex.dsgc.mq;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.SystemLauncherListener;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Port;
import org.apache.qpid.server.model.SystemConfig;
import org.apache.qpid.server.model.port.AmqpPort;

/**
 * The tests' RabbitMQ: an AMQP 0-9-1 broker (Apache Qpid Broker-J, in memory) on 127.0.0.1 at a
 * free port, user guest/guest, started once per test JVM.
 */
public final class AmqpBroker {

    private static int port;
    private static Broker<?> broker;

    /** Starts the broker if not yet started and returns its port. */
    public static synchronized int start() throws Exception {
        if (port != 0) {
            return port;
        }
        File work = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "amqp").toFile();
        File config = new File(work, "config.json");
        Files.write(config.toPath(), ("{\"name\":\"dsgc-test\",\"modelVersion\":\"9.0\","
                + "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
                + "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
                + "\"ports\":[{\"name\":\"AMQP\",\"port\":0,\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":\"plain\","
                + "\"protocols\":[\"AMQP_0_9_1\"],\"virtualhostaliases\":[{\"name\":\"nameAlias\",\"type\":\"nameAlias\"},"
                + "{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
                + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
                + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(SystemConfig.TYPE, "Memory");
        attributes.put(SystemConfig.INITIAL_CONFIGURATION_LOCATION, config.toURI().toURL().toExternalForm());
        attributes.put(SystemConfig.STARTUP_LOGGED_TO_SYSTEM_OUT, false);
        Map<String, String> context = new HashMap<>();
        context.put("qpid.work_dir", work.getAbsolutePath());
        // a message rejected without requeue is dropped, as RabbitMQ does (Qpid would else requeue it);
        // Qpid applies the same limit to a message released unacknowledged
        context.put("queue.maximumDeliveryAttempts", "1");
        attributes.put(SystemConfig.CONTEXT, context);
        SystemConfig<?>[] system = new SystemConfig<?>[1];
        SystemLauncher launcher = new SystemLauncher(new SystemLauncherListener.DefaultSystemLauncherListener() {
            @Override
            public void onContainerResolve(SystemConfig<?> systemConfig) {
                system[0] = systemConfig;
            }
        });
        launcher.startup(attributes);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::shutdown));
        broker = system[0].getContainer(Broker.class);
        for (Port<?> p : broker.getPorts()) {
            port = p.getBoundPort();
        }
        return port;
    }

    /** The number of client connections open on the broker. */
    public static long connections() {
        long n = 0;
        for (Port<?> p : broker.getPorts()) {
            n += ((AmqpPort<?>) p).getConnectionCount();
        }
        return n;
    }
}
