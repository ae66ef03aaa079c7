// Stand-in for Oracle Service Bus' com.bea.wli.sb.transports.ResponseMetaData: the member the
// project calls.
package com.bea.wli.sb.transports;

public class ResponseMetaData {

    private final String characterEncoding;

    public ResponseMetaData(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
