/*
 * Lists the kinds of web socket event; message events use MESSAGE.
 */
package com.ralvadex.cloak.cloakweb.websocket.events;

public enum SocketEventType {

    OPEN, CLOSING, CLOSED, FAILURE, MESSAGE
}
