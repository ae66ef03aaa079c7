package com.minedex.dsgc.ess.entitys.mon.work;

import java.nio.file.Files;
import java.nio.file.Paths;

/*
本类获取本机（Linux）的CPU使用率：
读取两次 /proc/stat 的 cpu 总行（间隔1秒），使用率 = 1 - 空闲时间差 / 总时间差
 */
public class CpuUsage {

    /**
     * 收集CPU使用率，返回 0~1 之间的小数；读取失败时返回 "0"
     */
    public String collect() {
        try {
            long[] t1 = readCpuTimes();
            Thread.sleep(1000);
            long[] t2 = readCpuTimes();
            long total = t2[0] - t1[0];
            long idle = t2[1] - t1[1];
            float cpuUsage = total > 0 ? 1 - (float) idle / total : 0;
            System.out.println("本节点CPU使用率为: " + cpuUsage);
            return cpuUsage + "";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * /proc/stat 首行：cpu user nice system idle iowait irq softirq steal ...，返回 {总时间, 空闲+等待IO时间}
     */
    private long[] readCpuTimes() throws Exception {
        String[] temp = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < temp.length; i++) {
            total += Long.parseLong(temp[i]);
        }
        return new long[]{total, Long.parseLong(temp[4]) + Long.parseLong(temp[5])};
    }
}
