/*
 * Measures how busy the host's disks are, as a share of wall time. readIoTicks parses each
 * device's busy milliseconds from /proc/diskstats, and collect takes two such snapshots about a
 * second apart. It divides each device's increase by the measured elapsed time and returns the
 * largest share as a string, or "0" on any failure.
 */
package com.minedex.dsgc.ess.entitys.mon.work;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
本类获取本机（Linux）的磁盘IO使用率（同 iostat 的 %util）：
读取两次 /proc/diskstats（间隔1秒），每块磁盘的IO忙碌时间差 / 间隔时间，取最繁忙的一块
 */
public class IoUsage {

    /**
     * 收集IO使用率，返回 0~1 之间的小数；读取失败时返回 "0"
     */
    public String collect() {
        try {
            long startTime = System.currentTimeMillis();
            Map<String, Long> ticks1 = readIoTicks();
            Thread.sleep(1000);
            Map<String, Long> ticks2 = readIoTicks();
            // The elapsed time is measured rather than assumed to be 1000 ms, so a late wake-up
            // still divides by the real span; e.g. 450 ms busy over 1010 ms gives about 0.446.
            long interval = System.currentTimeMillis() - startTime;
            float ioUsage = 0;
            for (Map.Entry<String, Long> e : ticks2.entrySet()) {
                Long before = ticks1.get(e.getKey());
                // A device present only in the second snapshot has no baseline and is skipped.
                if (before != null) {
                    // Capped at 1, so the result stays within 0..1 even if the counter grew by
                    // more than the measured span.
                    ioUsage = Math.max(ioUsage, Math.min(1F, (e.getValue() - before) / (float) interval));
                }
            }
            System.out.println("本节点IO使用率为: " + ioUsage);
            return ioUsage + "";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * /proc/diskstats 每行：主设备号 次设备号 设备名 及11个以上统计值，第10个统计值为IO忙碌毫秒数；跳过 loop、ram 设备
     */
    private Map<String, Long> readIoTicks() throws Exception {
        Map<String, Long> ticks = new HashMap<>();
        List<String> lines = Files.readAllLines(Paths.get("/proc/diskstats"));
        for (String line : lines) {
            String[] temp = line.trim().split("\\s+");
            // Index 12 is the tenth statistic after major number, minor number and name; lines
            // with 12 or fewer fields are skipped so the index stays in range.
            if (temp.length > 12 && !temp[2].startsWith("loop") && !temp[2].startsWith("ram")) {
                ticks.put(temp[2], Long.parseLong(temp[12]));
            }
        }
        return ticks;
    }
}
