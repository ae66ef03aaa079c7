package com.minedex.dsgc.logging.entitys;

import java.io.Serializable;

/**
 * One track id's bus count, as the JSON built by BusDataUtil.getBusCntData carries it
 * (trackId, ibUri, toSystem, bsCount); BusDataUtil.recordBsCount stores it.
 */
public class BusCountEntity implements Serializable {
    /**
     * Property names mirror the JSON keys trackId, ibUri, toSystem and bsCount.
     */
    private String trackId;
    private String ibUri;
    private String toSystem;
    /**
     * This is a primitive int, so an unset count reads as 0, not null.
     */
    private int bsCount;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getIbUri() {
        return ibUri;
    }

    public void setIbUri(String ibUri) {
        this.ibUri = ibUri;
    }

    public String getToSystem() {
        return toSystem;
    }

    public void setToSystem(String toSystem) {
        this.toSystem = toSystem;
    }

    public int getBsCount() {
        return bsCount;
    }

    public void setBsCount(int bsCount) {
        this.bsCount = bsCount;
    }
}
