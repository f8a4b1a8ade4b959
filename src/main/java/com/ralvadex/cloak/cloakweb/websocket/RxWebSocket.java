package com.ralvadex.cloak.cloakweb.websocket;

import com.ralvadex.cloak.cloakweb.websocket.events.SocketEvent;
import com.ralvadex.cloak.cloakweb.websocket.events.SocketEventType;
import com.ralvadex.cloak.cloakweb.websocket.events.SocketMessageEvent;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * OkHttp WebSocket client whose events are Rx streams. Handlers are attached first and connect()
 * is called after them. Events are replayed to late subscribers, so a handler subscribed on
 * another scheduler just before connect() still sees the open event. Each connect() opens a new
 * socket to the same URL; sends and close go to the latest one.
 */
public class RxWebSocket {

    /**
     * Close code of a normal closure (RFC 6455).
     */
    private static final int NORMAL_CLOSURE = 1000;

    private final OkHttpClient client = new OkHttpClient();
    private final Request request;
    private final Subject<SocketEvent> events = ReplaySubject.<SocketEvent>create().toSerialized();

    private volatile WebSocket socket;

    public RxWebSocket(String url) {
        this.request = new Request.Builder().url(url).build();
    }

    /**
     * Starts the handshake and returns at once. The outcome arrives through onOpen or onFailure.
     */
    public void connect() {
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                events.onNext(new SocketEvent(SocketEventType.OPEN));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                events.onNext(new SocketMessageEvent(text));
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                events.onNext(new SocketMessageEvent(bytes));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                events.onNext(new SocketEvent(SocketEventType.CLOSING));
                // The peer began the closing handshake; answering it lets OkHttp report onClosed.
                webSocket.close(NORMAL_CLOSURE, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                events.onNext(new SocketEvent(SocketEventType.CLOSED));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                events.onNext(new SocketEvent(SocketEventType.FAILURE));
            }
        });
    }

    /**
     * Queues a text frame when subscribed. A frame queued before the socket opens is sent once it
     * does. Fails with IllegalStateException before connect(), NullPointerException for a null
     * text, and IOException when the socket is closing, closed or failed.
     */
    public Single<Boolean> sendMessage(final String text) {
        return Single.fromCallable(() -> {
            WebSocket webSocket = connectedSocket();
            if (!webSocket.send(text)) {
                throw new IOException("WebSocket is closed.");
            }
            return true;
        });
    }

    /**
     * Starts a normal closure when subscribed. The result is false when the socket was already
     * closing or closed; onClosed reports the end of the handshake.
     */
    public Single<Boolean> close() {
        return Single.fromCallable(() -> connectedSocket().close(NORMAL_CLOSURE, null));
    }

    public Observable<SocketEvent> onOpen() {
        return eventsOf(SocketEventType.OPEN);
    }

    public Observable<SocketEvent> onClosing() {
        return eventsOf(SocketEventType.CLOSING);
    }

    public Observable<SocketEvent> onClosed() {
        return eventsOf(SocketEventType.CLOSED);
    }

    public Observable<SocketEvent> onFailure() {
        return eventsOf(SocketEventType.FAILURE);
    }

    /**
     * Text frames only; binary frames are not passed on.
     */
    public Observable<SocketMessageEvent> onTextMessage() {
        return events.ofType(SocketMessageEvent.class).filter(SocketMessageEvent::isText);
    }

    private Observable<SocketEvent> eventsOf(SocketEventType type) {
        return events.filter(event -> event.getType() == type);
    }

    private WebSocket connectedSocket() {
        WebSocket webSocket = socket;
        if (webSocket == null) {
            throw new IllegalStateException("WebSocket is not connected.");
        }
        return webSocket;
    }
}
