/*
 * Reads /proc/meminfo once and returns memory figures as strings in a map. The available
 * kilobytes, or the free kilobytes when there is no MemAvailable line, are set against the total
 * to get the used share, and both are converted from kB to GB.
 */
package com.minedex.dsgc.ess.entitys.mon.work;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/*
本类获取本机（Linux）的内存使用情况，读取 /proc/meminfo：
1) memUsage 内存使用率（0~1）
2) freeMem 剩余（可用）内存，单位G
3) totalMem 物理内存总量，单位G
 */
public class MemUsage {

    public Map<String, String> collect() throws Exception {
        long totalKb = 0;
        // -1 marks MemAvailable as not seen, since 0 is a possible real reading.
        long freeKb = -1;
        long memFreeKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] temp = line.split("\\s+");
            if (line.startsWith("MemTotal:")) {
                totalKb = Long.parseLong(temp[1]);
            } else if (line.startsWith("MemAvailable:")) {
                freeKb = Long.parseLong(temp[1]);
            } else if (line.startsWith("MemFree:")) {
                memFreeKb = Long.parseLong(temp[1]);
            }
        }
        // 老内核没有 MemAvailable 时取 MemFree
        if (freeKb < 0) {
            freeKb = memFreeKb;
        }
        // kB divided by 1024 twice gives GB; e.g. 16384000 kB is 15.625 G.
        float totalMem = totalKb / 1024F / 1024F;
        float freeMem = freeKb / 1024F / 1024F;
        // With no MemTotal line totalKb stays 0, and usage is reported as 0 instead of dividing by
        // zero; e.g. 4 G available of 16 G gives 0.75.
        float memUsage = totalKb > 0 ? 1 - (float) freeKb / totalKb : 0;
        System.out.println("本节点内存使用率为: " + memUsage + "，剩余：" + freeMem + "G，总量：" + totalMem + "G");
        Map<String, String> jo = new HashMap<>();
        jo.put("memUsage", memUsage + "");
        jo.put("freeMem", freeMem + "");
        jo.put("totalMem", totalMem + "");
        return jo;
    }
}
