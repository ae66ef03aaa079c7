/*
 * Mutable value holder for aggregated counts, with no logic beyond plain getters and setters. It
 * holds call counts, min/max/sum of cost, min/max/sum of message size and count, and counters
 * named after response-code classes and single codes. Callers compute every figure and store it
 * here; the bean never derives, compares or checks one field against another.
 */
package com.minedex.dsgc.ess.entitys.rpt.bean;

public class RPCountBean {

    /**
     * Each setter overwrites its field. Nothing ties totalTimes to totalTimesS plus totalTimesF,
     * so a caller that updates one must keep the others consistent itself.
     */
    private long totalTimes = 0;
    private long totalTimesS = 0;
    private long totalTimesF = 0;
    private long maxCost = 0;
    /**
     * Min fields start at 0, not at a large value. A caller folding samples in with Math.min must
     * seed these first, or the stored minimum stays 0.
     */
    private long minCost = 0;
    private long allCost = 0;
    /**
     * The float literal is widened to the double 0.0, so the size fields start at exactly zero.
     */
    private double minMsgSize  = 0.00000f;
    private double maxMsgSize  = 0.00000f;
    private double allMsgSize = 0.00000f;
    private long minMsgNum = 0;
    private long maxMsgNum = 0;
    private long allMsgNum = 0;

    /**
     * Detail counters such as total200 are separate from their class counter (total2xx); setting
     * one never updates the other.
     */
    private long total1xx = 0;
    private long total2xx = 0;
    private long total200 = 0;
    private long total3xx = 0;
    private long total4xx = 0;
    private long total5xx = 0;
    private long total500 = 0;
    private long total502 = 0;
    private long total504 = 0;

    public long getTotalTimes() {
        return totalTimes;
    }

    public void setTotalTimes(long totalTimes) {
        this.totalTimes = totalTimes;
    }

    public long getTotalTimesS() {
        return totalTimesS;
    }

    public void setTotalTimesS(long totalTimesS) {
        this.totalTimesS = totalTimesS;
    }

    public long getTotalTimesF() {
        return totalTimesF;
    }

    public void setTotalTimesF(long totalTimesF) {
        this.totalTimesF = totalTimesF;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public void setMaxCost(long maxCost) {
        this.maxCost = maxCost;
    }

    public long getMinCost() {
        return minCost;
    }

    public void setMinCost(long minCost) {
        this.minCost = minCost;
    }

    public long getAllCost() {
        return allCost;
    }

    public void setAllCost(long allCost) {
        this.allCost = allCost;
    }

    public double getMinMsgSize() {
        return minMsgSize;
    }

    public void setMinMsgSize(double minMsgSize) {
        this.minMsgSize = minMsgSize;
    }

    public double getMaxMsgSize() {
        return maxMsgSize;
    }

    public void setMaxMsgSize(double maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public double getAllMsgSize() {
        return allMsgSize;
    }

    public void setAllMsgSize(double allMsgSize) {
        this.allMsgSize = allMsgSize;
    }

    /**
     * A long or int argument selects this overload, and Java widens it to double. Values above
     * 2^53 can lose precision, for example 2^53 + 1 is stored as 2^53.
     */
    public void setAllMsgSize(long allMsgSize) {
        this.allMsgSize = allMsgSize;
    }

    public long getMinMsgNum() {
        return minMsgNum;
    }

    public void setMinMsgNum(long minMsgNum) {
        this.minMsgNum = minMsgNum;
    }

    public long getMaxMsgNum() {
        return maxMsgNum;
    }

    public void setMaxMsgNum(long maxMsgNum) {
        this.maxMsgNum = maxMsgNum;
    }

    public long getAllMsgNum() {
        return allMsgNum;
    }

    public void setAllMsgNum(long allMsgNum) {
        this.allMsgNum = allMsgNum;
    }

    public long getTotal1xx() {
        return total1xx;
    }

    public void setTotal1xx(long total1xx) {
        this.total1xx = total1xx;
    }

    public long getTotal2xx() {
        return total2xx;
    }

    public void setTotal2xx(long total2xx) {
        this.total2xx = total2xx;
    }

    public long getTotal200() {
        return total200;
    }

    public void setTotal200(long total200) {
        this.total200 = total200;
    }

    public long getTotal3xx() {
        return total3xx;
    }

    public void setTotal3xx(long total3xx) {
        this.total3xx = total3xx;
    }

    public long getTotal4xx() {
        return total4xx;
    }

    public void setTotal4xx(long total4xx) {
        this.total4xx = total4xx;
    }

    public long getTotal500() {
        return total500;
    }

    public void setTotal500(long total500) {
        this.total500 = total500;
    }

    public long getTotal5xx() {
        return total5xx;
    }

    public void setTotal5xx(long total5xx) {
        this.total5xx = total5xx;
    }

    public long getTotal502() {
        return total502;
    }

    public void setTotal502(long total502) {
        this.total502 = total502;
    }

    public long getTotal504() {
        return total504;
    }

    public void setTotal504(long total504) {
        this.total504 = total504;
    }
}
