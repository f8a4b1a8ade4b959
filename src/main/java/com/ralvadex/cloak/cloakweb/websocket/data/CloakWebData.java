/*
 * Holds the state of one CloakWeb session on the device: the session's QR, the source session id
 * and the reactive web socket client. Each field is set and read through plain accessors with no
 * checks, so any of them can be null until its setter runs.
 */
package com.ralvadex.cloak.cloakweb.websocket.data;

import com.ralvadex.cloak.cloakweb.CloakWebQR;
import com.ralvadex.cloak.cloakweb.websocket.RxWebSocket;

public class CloakWebData {

    public CloakWebData() {}

    // QR of the CloakWeb session
    private CloakWebQR cloakWebQR;

    // source CWSessionId
    private String sourceCWSessionId;

    // web socket reactive client
    private RxWebSocket webSocketWpr;

    public CloakWebQR getCloakWebQR() {
        return cloakWebQR;
    }

    public void setCloakWebQR(CloakWebQR cloakWebQR) {
        this.cloakWebQR = cloakWebQR;
    }

    public String getSourceCWSessionId() {
        return sourceCWSessionId;
    }

    public void setSourceCWSessionId(String sourceCWSessionId) {
        this.sourceCWSessionId = sourceCWSessionId;
    }

    public RxWebSocket getWebSocketWpr() {
        return webSocketWpr;
    }

    public void setWebSocketWpr(RxWebSocket webSocketWpr) {
        this.webSocketWpr = webSocketWpr;
    }

}
