/*
 * Stand-in for the CloakWeb web page, the other end of the websocket relay, used by tests and the
 * start command to play the page's side: register, show a QR code, and exchange frames with the app.
 */
package com.ralvadex.stubs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A web page session on the relay. Typical use: {@code open()}, put {@link #qrCode} in front of
 * the app's scanner, {@code await("qrsmsg")}, then {@code await("licmsg")} (cloak) or
 * {@link #sendLicense} and {@code await("dkymsg")} (uncloak).
 */
public class CloakWebPage implements AutoCloseable {
    private final String sessionId = UUID.randomUUID().toString();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;
    private String relayIp;

    /** A page for a relay URL such as {@code server.webSocketUrl() + "/cloakweb"}. */
    public CloakWebPage(String url) {
        socket = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String frame) {
                frames.add(frame);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
    }

    /** Connects and registers this page's session; the relay answers with its address. */
    public CloakWebPage open() throws IOException, InterruptedException {
        if (!socket.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IOException("cannot connect to the relay");
        }
        socket.send("ncwmsg" + sessionId);
        String answer = await("ncwmsg", 10000);
        relayIp = answer.substring(answer.indexOf('@') + 1);
        return this;
    }

    public String sessionId() {
        return sessionId;
    }

    /** The text of the page's QR code: {@code C|U<session>@<ip>#<file name>#aes#<Base64 key>}. */
    public String qrCode(boolean cloak, String fileName, byte[] aesKey) {
        return (cloak ? "C" : "U") + sessionId + "@" + relayIp + "#" + fileName + "#aes#" + StubCrypto.base64(aesKey);
    }

    /** The next frame whose type is {@code type} (earlier other frames are dropped), or null after the timeout. */
    public String await(String type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            String frame = frames.poll(left, TimeUnit.MILLISECONDS);
            if (frame != null && frame.startsWith(type)) {
                return frame;
            }
        }
        return null;
    }

    /** The '#'-separated fields of a frame after its six-letter type. */
    public static List<String> fields(String frame) {
        return Arrays.asList(frame.substring(6).split("#"));
    }

    /** Uncloak: sends the app session the licence JSON of a file for a user, or "NOT_FOUND". */
    public void sendLicense(String appSessionId, String fileName, String fileId, String user, String license) {
        socket.send("licmsg" + appSessionId + "#" + sessionId + "#" + fileName + "#" + fileId + "#" + user + "#" + license);
    }

    /** Decrypts the document key of a {@code dkymsg} (AES-CBC, zero IV, under the QR key). */
    public static String decryptDocKey(String encryptedBase64, byte[] aesKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(StubCrypto.fromBase64(encryptedBase64)), StandardCharsets.UTF_8);
    }

    /** Signs the session off and closes the socket. */
    @Override
    public void close() {
        if (socket.isOpen()) {
            socket.send("socmsg" + sessionId);
            try {
                socket.closeBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
