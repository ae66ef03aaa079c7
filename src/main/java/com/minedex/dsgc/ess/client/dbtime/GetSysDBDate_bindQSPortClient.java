/*
 * Builds the date service and gets its port proxy, but calls no operation on it.
 */
package com.minedex.dsgc.ess.client.dbtime;

import javax.xml.ws.WebServiceRef;

public class GetSysDBDate_bindQSPortClient {

    @WebServiceRef
    private static GetSysDBDate_bindQSService getSysDBDate_bindQSService;


    public static void main(String[] args) {
        // Sets the static field by hand, so it does not depend on injection.
        getSysDBDate_bindQSService = new GetSysDBDate_bindQSService();
        final com.minedex.dsgc.ess.client.dbtime.GetSysDBDate_ptt getSysDBDate_bindQSPort = getSysDBDate_bindQSService.getGetSysDBDate_bindQSPort();
    }

}
