package com.minedex.dsgc.ess.entitys.rpt.bean;

/**
 * One report gathering task: a client (and, for system reports, a receiver) of a service within
 * one hour. needReback 1 marks an hour to be gathered again later; creationDateInMills is when the
 * task was collected.
 */
public class RPTaskBean {

    private String client;
    private String receive;
    private String servNo;
    /**
     * Year, month, day and hour together pick the one hour to gather; nothing here checks their
     * ranges.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    /**
     * The default 0 means the hour is not gathered again. The setter accepts any int.
     */
    private int needReback = 0;
    /**
     * This is set by the caller and is independent of the hour fields.
     */
    private long creationDateInMills;

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getReceive() {
        return receive;
    }

    public void setReceive(String receive) {
        this.receive = receive;
    }

    public String getServNo() {
        return servNo;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getNeedReback() {
        return needReback;
    }

    public void setNeedReback(int needReback) {
        this.needReback = needReback;
    }

    public long getCreationDateInMills() {
        return creationDateInMills;
    }

    public void setCreationDateInMills(long creationDateInMills) {
        this.creationDateInMills = creationDateInMills;
    }
}
