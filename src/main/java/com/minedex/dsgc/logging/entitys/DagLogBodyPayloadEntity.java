/*
 * Plain holder for one stored payload: its id, the body text and the track id of the call it
 * belongs to. It has getters and setters only and no logic.
 */
package com.minedex.dsgc.logging.entitys;

/**
 * 网关（DAG）调用日志的请求或响应报文：一条DAG_LOG_BODY_PAYLOAD记录
 */
public class DagLogBodyPayloadEntity {

	private String payloadId;
	private String payload;
	private String trackId;

	public String getPayloadId() {
		return payloadId;
	}

	public void setPayloadId(String payloadId) {
		this.payloadId = payloadId;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}
}
