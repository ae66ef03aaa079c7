/*
 * Measures network throughput on the ens160 interface by reading /proc/net/dev twice, one second
 * apart. The receive and transmit byte counters are differenced to get a speed in Mbps, which is
 * divided by an assumed 1000 Mbps link to give a usage fraction. loadData stores both results in
 * instance fields, and collect calls it, clamps the fields to zero or above and returns them as
 * strings under netUsage and curSpec.
 */
package com.minedex.dsgc.ess.entitys.mon.work;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/*
本类就是获取网络的使用率
调用loadData()结束后，会生成两个 float 类型的属性：
1) netUsage 网络带宽的使用率
2) curSpec 本节点网络速度
 */

public class NetUsage {

    //先预设网卡带宽默认为 1000Mbps（千兆网）
    private static final float TotalBandwidth = 1000;

    /*
    还需要判断两次命令之间的网卡数据 的变化（每次命令输出 的是网卡数据从开机到现在的大小，单位Byte），
    利用他们两个之差 除以 两次命令的时间间隔，就是平均速度 ,再 除以 总带宽 就是带宽利用率
     */

    //设置 网卡名称
    String name = "ens160";
    //网络带宽使用率和网络速度，负值会被置为 0
    float netUsage = 0;
    /**
     * Both results stay on the instance, so a call that cannot read the counters keeps the values
     * from any earlier call, starting from 0.
     */
    float curSpec = 0;

    /**
     * Clamping covers negative results, e.g. when a counter drops between the two reads and the
     * byte difference goes negative.
     */
    public Map<String, String> collect(){
        loadData();
        if (this.netUsage < 0){
            this.netUsage = 0;
        }
        if (this.curSpec < 0){
            this.curSpec = 0;
        }
        Map<String, String> jo = new HashMap<>();
        jo.put("netUsage", netUsage+"");
        jo.put("curSpec", curSpec+"");
        return jo;
    }

    /*
    获取的netUsage是 带宽使用率，curSpec是本地的网络速度
     */
    public float loadData() {
        // IOException is caught and logged; a NumberFormatException from parsing a counter is not
        // caught and propagates to the caller.
        String line = "";
        System.out.println("开始收集网络带宽使用率");
        Runtime r = Runtime.getRuntime();
        try {
            // 第一个命令：显示网络接口数据统计
            String command = "cat /proc/net/dev";
            // The start time is taken before the first read, so the interval covers the first
            // command, the sleep and nothing after it.
            long startTime = System.currentTimeMillis();
            Process pro1 = r.exec(command);

            BufferedReader in1 = new BufferedReader(new InputStreamReader(pro1.getInputStream()));
            long inSize1 = 0;
            long outSize1 = 0;
            while ((line = in1.readLine()) != null) {  //按照每行， 将数据给 line
                line = line.trim();
                // Matching uses startsWith on the trimmed line, and the first matching line wins
                // because of the break below.
                if (line.startsWith(name)) {
                    System.out.println(line);
                    // /proc/net/dev lists eight receive columns before the transmit columns, so
                    // temp[1] is bytes received and temp[9] is bytes transmitted, both counted
                    // since boot.
                    String[] temp = line.split("\\s+");  //获取 空白字符 进行分割
                    //获取输入网卡的数据
                    inSize1 = Long.parseLong(temp[1].replace(":", "")); //Receive bytes, 单位为Byte
                    outSize1 = Long.parseLong(temp[9]); //Transmit bytes, 单位为Byte
                    break;
                }
            }
            in1.close();
            pro1.destroy();

            try {
                // The one-second pause is the sampling window; if it is interrupted, the error is
                // logged and the measurement goes on with whatever shorter interval actually
                // elapsed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                System.out.println("NetUsage休眠时发生InterruptedException. " + e.getMessage());
                System.out.println(sw.toString());
            }
            long endTime = System.currentTimeMillis();

            // 第二个命令
            Process pro2 = r.exec(command);
            BufferedReader in2 = new BufferedReader(new InputStreamReader(pro2.getInputStream()));
            long inSize2 = 0;
            long outSize2 = 0;
            while ((line = in2.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(name)) {
                    System.out.println(line);
                    String[] temp = line.split("\\s+");
                    inSize2 = Long.parseLong(temp[1].replace(":", ""));
                    outSize2 = Long.parseLong(temp[9]);
                    break;
                }
            }
            // Any counter still at zero, such as when the interface line is not found, skips the
            // calculation and leaves the fields unchanged.
            if (inSize1 != 0 && outSize1 != 0 && inSize2 != 0 && outSize2 != 0) {
                float interval = (endTime - startTime) / 1000F;  // 计算间隔，用于求平均速度
                //curSpec 本节点网络速度，单位为 Mbps
                curSpec = ((inSize2 - inSize1 + outSize2 - outSize1) * 8F) / (1000*1000 * interval);
                //netUsage 带宽的使用率（网络速度与总带宽之比）
                netUsage = curSpec / TotalBandwidth;
                System.out.println("本节点网口速度为: " + curSpec + "Mbps");
                System.out.println("本节点网络带宽使用率为: " + netUsage);
            }
            in2.close();
            pro2.destroy();
        } catch (IOException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            System.out.println("NetUsage发生InstantiationException. " + e.getMessage());
            System.out.println(sw.toString());
        }
        // The returned value is not clamped; only collect applies the zero floor.
        return netUsage;
    }
}
