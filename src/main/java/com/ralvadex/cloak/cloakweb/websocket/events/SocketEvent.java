package com.ralvadex.cloak.cloakweb.websocket.events;

/**
 * An event of an RxWebSocket. Only messages carry data, in SocketMessageEvent.
 */
public class SocketEvent {

    private final SocketEventType type;

    public SocketEvent(SocketEventType type) {
        this.type = type;
    }

    public SocketEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SocketEvent(type=" + type + ")";
    }
}
