/*
 * Stand-in for the CloakWeb websocket relay the app's CloakWeb screen talks to, used by tests and
 * the start command. It registers the sessions of the app and the web page and forwards their
 * frames to each other; it does no crypto.
 */
package com.ralvadex.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The relay behind {@code ws://host:port/<app>/cloakweb?ip=..} and {@code .../uncloakweb?ip=..}.
 *
 * <p>Frames are a six-letter type and '#'-separated fields. {@code ncwmsg<id>} registers a session
 * and is answered {@code ncwmsg<id>@<ip>} with the relay's own address; {@code qrsmsg},
 * {@code licmsg} and {@code dkymsg} go unchanged to the session named by their first field;
 * {@code socmsg<id>} signs a session off, as does closing its socket. The web page registers the
 * same way as the app.
 */
public class CloakWebRelay extends WebSocketServer {
    private final String ip;
    private final Map<String, WebSocket> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /** A relay on the address that reports {@code ip} as its own in {@code ncwmsg} answers. */
    public CloakWebRelay(InetSocketAddress address, String ip) {
        super(address);
        this.ip = ip;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** The address the relay reports, which the page puts in its QR code. */
    public String ip() {
        return ip;
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
                throw new IOException("websocket relay did not start", failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String frame) {
        if (frame.length() < 6) {
            return;
        }
        String type = frame.substring(0, 6);
        String rest = frame.substring(6);
        if ("ncwmsg".equals(type)) {
            String id = rest.contains("@") ? rest.substring(0, rest.indexOf('@')) : rest;
            if (!id.isEmpty()) {
                sessions.put(id, socket);
                socket.send("ncwmsg" + id + "@" + ip);
            }
        } else if ("socmsg".equals(type)) {
            sessions.remove(rest, socket);
        } else if ("qrsmsg".equals(type) || "licmsg".equals(type) || "dkymsg".equals(type)) {
            int end = rest.indexOf('#');
            WebSocket target = sessions.get(end < 0 ? rest : rest.substring(0, end));
            if (target != null && target.isOpen()) {
                target.send(frame);
            }
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sessions.values().removeIf(registered -> registered == socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            failure = e;
            started.countDown();
        }
    }
}
