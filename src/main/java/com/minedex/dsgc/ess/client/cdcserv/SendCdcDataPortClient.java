/*
 * Test driver that builds the service with its default WSDL location and obtains a port without
 * calling any operation.
 */
package com.minedex.dsgc.ess.client.cdcserv;

import javax.xml.ws.WebServiceRef;

public class SendCdcDataPortClient {
    public SendCdcDataPortClient() {
    }
	@WebServiceRef
	private static SendCdcDataService sendCdcDataService;

	public static void main(String[] args) {
		sendCdcDataService = new SendCdcDataService();
		sendCdcDataService.getSendCdcDataPort();
	}
}
