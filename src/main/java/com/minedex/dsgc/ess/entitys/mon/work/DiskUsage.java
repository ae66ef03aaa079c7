/*
 * Reports disk space usage as a list of string maps with keys totalSpace, freeSpace, percent and
 * diskName, one map per disk. collect runs df -hl and parses only the lines whose mount point is /
 * or /u01. collect1 instead uses File.listRoots and computes sizes in whole gigabytes and usage as
 * a fraction. Each found entry is also printed to standard output.
 */
package com.minedex.dsgc.ess.entitys.mon.work;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiskUsage {

    /**
     * 收集磁盘使用率
     */
    public static List<Map<String, String>> collect() {
        // The list is always returned, empty or partly filled, because exceptions are caught and
        // printed instead of thrown.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            Runtime rt = Runtime.getRuntime();
            // df -hl lists only local file systems, with human-readable sizes.
            Process p = rt.exec("df -hl");//df -hl 查看磁盘空间
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String str = null;
                String[] strArray = null;
                int line = 0;
                while ((str = in.readLine()) != null) {
                    // m counts non-blank tokens on the line, so it gives the column position
                    // regardless of how many spaces separate the columns.
                    int m = 0;
                    //只取挂载点为 / 或 /u01 的行
                    if(!str.endsWith("/") && !str.endsWith("/u01")){
                        // Lines for other mount points and the header line are skipped.
                        continue;
                    }
                    Map<String, String> js = new HashMap<String, String>();
                    // Splitting on single spaces yields empty tokens between repeated spaces; the
                    // length check below ignores them, e.g. "/dev/sda1   50G  20G  28G  42% /"
                    // gives m=2 "50G", m=4 "28G", m=5 "42%", m=6 "/".
                    strArray = str.split(" ");
                    for (String para : strArray) {
                        if (para.trim().length() != 0) {
                            ++m;
                            // Sizes are kept only when df prints them with a G suffix, so a disk
                            // shown in M or T leaves totalSpace or freeSpace absent from the map.
                            if(para.endsWith("G")){
                                if(m==2){
                                    js.put("totalSpace",para);
                                }
                                if(m==4){
                                    js.put("freeSpace",para);
                                }
                            }
                            if(para.endsWith("%") && m==5){
                                js.put("percent",para);
                            }

                            if(m==6){
                                js.put("diskName",para);
                            }
                        }
                    }
                    // The map is added even when only some keys were matched.
                    list.add(js);
                    System.out.println("磁盘总容量："+js.get("totalSpace"));
                    System.out.println("剩余空间："+js.get("freeSpace"));
                    System.out.println("使用率："+js.get("percent"));
                    System.out.println("挂载点："+js.get("diskName"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the reader in finally releases the process output stream even when
                // parsing throws.
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Sizes use integer division by 1024 three times, so 53687091200 bytes becomes "50". Usage is
     * one minus usable over total, rounded half-up to four places, e.g. 20 GB usable of 50 GB
     * gives 0.4, stored as 0.6.
     */
    public static List<Map<String, String>> collect1(){
        File[] files = File.listRoots();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for(File file:files){
            String totalSpace="";
            String freeSpace="";
            String diskName="";
            diskName=file.toString();
            freeSpace=file.getFreeSpace()/1024/1024/1024+"";
            totalSpace=file.getTotalSpace()/1024/1024/1024+"";
            System.out.println(file.toString());
            System.out.println(file+"磁盘的空间大小为："+file.getTotalSpace()/1024/1024/1024+"G");
            System.out.println(file+"磁盘的可使用空间大小为："+file.getUsableSpace()/1024/1024/1024+"G");
            System.out.println(file+"磁盘的空闲空间大小为："+file.getFreeSpace()/1024/1024/1024+"G");
            // Roots reporting zero total space are left out, which also keeps the BigDecimal
            // division from dividing by zero.
            if(file.getTotalSpace()!=0){
                float percent = BigDecimal.valueOf(file.getUsableSpace()).divide(BigDecimal.valueOf(file.getTotalSpace()),4,BigDecimal.ROUND_HALF_UP).floatValue();
                System.out.println("本节点磁盘使用率为："+(1-percent));
                System.out.println("------------------------------------------------------------------");
                Map<String, String> js = new HashMap<String, String>();
                js.put("totalSpace",totalSpace);
                js.put("freeSpace",freeSpace);
                js.put("diskName",diskName);
                js.put("percent",1-percent+"");
                list.add(js);
            }

        }
        return list;
    }
}
