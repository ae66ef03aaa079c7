/*
 * Starts a single in-process Kafka node that is both broker and KRaft controller, on two free
 * local ports. It keeps the bootstrap address so later calls in the same JVM reuse it. The storage
 * directory is formatted by hand with a meta.properties file before the server is built. Every
 * replication, ISR and partition setting is 1 to fit a single node.
 */
package com.minedex.dsgc.mq;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

/**
 * The tests' Kafka: Kafka's own broker in KRaft mode (broker and controller in one), on
 * 127.0.0.1 at free ports, started once per test JVM.
 */
public final class KafkaBroker {

    private static String bootstrapServers;

    /** Starts the broker if not yet started and returns its bootstrap servers. */
    public static synchronized String start() throws Exception {
        if (bootstrapServers != null) {
            return bootstrapServers;
        }
        // Two separate probes give the ports: one for the client PLAINTEXT listener and one for
        // the CONTROLLER quorum listener.
        int port = freePort();
        int controllerPort = freePort();
        File logDir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "kafka").toFile();
        // meta.properties holds node id 1, matching node.id below, and a random cluster id, so
        // each start formats a new cluster in a new temp directory.
        Properties meta = new Properties();
        meta.put("version", "1");
        meta.put("node.id", "1");
        meta.put("cluster.id", Uuid.randomUuid().toString());
        try (Writer w = new FileWriter(new File(logDir, "meta.properties"))) {
            meta.store(w, null);
        }
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        // The only voter is this node, id 1 at the controller port. Only the PLAINTEXT listener is
        // advertised to clients.
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", logDir.getAbsolutePath());
        p.put("num.partitions", "1");
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        // A delay of 0 lets consumer groups in tests get partitions without waiting for the
        // initial rebalance.
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
        server.startup();
        // The hook shuts the server down when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        bootstrapServers = "127.0.0.1:" + port;
        return bootstrapServers;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
