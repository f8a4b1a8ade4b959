/*
 * Wraps one received web socket message, always tagged MESSAGE, as either text or bytes. Each
 * constructor sets one payload and leaves the other null.
 */
package com.ralvadex.cloak.cloakweb.websocket.events;

import okio.ByteString;

public class SocketMessageEvent extends SocketEvent {

    private final String text;

    private final ByteString bytes;

    public SocketMessageEvent(String text) {
        super(SocketEventType.MESSAGE);
        this.text = text;

        bytes = null;
    }

    public SocketMessageEvent(ByteString bytes) {
        super(SocketEventType.MESSAGE);
        this.text = null;
        this.bytes = bytes;
    }

    public String getText() {
        return text;
    }

    public ByteString getBytes() {
        return bytes;
    }

    /**
     * Only bytes is checked, so a text event built with null text still reports true.
     */
    public boolean isText() {
        return bytes == null;
    }

    @Override
    public String toString() {
        return "SocketMessageEvent(text=" + text + ", bytes=" + bytes + ")";
    }
}
