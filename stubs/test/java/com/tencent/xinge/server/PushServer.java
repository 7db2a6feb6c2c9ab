package com.tencent.xinge.server;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the push server that TCPPushConnection dials (push-gateway.example:8080, pointed at
 * this machine by the test hosts file). Frames as ExternalMsg writes them: a heartbeat is the one
 * byte 1; any other frame is a header byte, a 16-bit length and RC4-enciphered JSON with "t", the
 * client's two keys swapped. It registers devices with tokens it makes, answers logins and
 * heartbeats, keeps each app's registration, tags and alias, pushes messages when asked and keeps
 * the ACKs.
 */
public class PushServer implements AutoCloseable {
    private static final int PORT = 8080;
    private static final byte ENCRYPTED = 4;
    /** The client enciphers with this key and deciphers with the other one. */
    private static final String CLIENT_ENCRYPT_KEY = "RC4_ENCRYPT_KEY_PLACEHOLDER";
    private static final String CLIENT_DECRYPT_KEY = "RC4_DECRYPT_KEY_PLACEHOLDER";

    private final ServerSocket server;
    private volatile Socket current;
    private int seq = 0;
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> acks = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();
    public final Map<String, Map<String, String>> tags = new ConcurrentHashMap<String, Map<String, String>>();
    public final Map<String, String> aliases = new ConcurrentHashMap<String, String>();
    public volatile int connections = 0;
    public volatile int heartbeats = 0;

    public PushServer() throws IOException {
        server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "PushServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                current = socket;
                connections++;
                Thread reader = new Thread(() -> serve(socket), "PushServer-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] rc4(String key, byte[] data) throws Exception {
        // ARCFOUR is symmetric, so this one ENCRYPT_MODE call both enciphers and deciphers when
        // given the matching key.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "ARCFOUR"));
        return cipher.doFinal(data);
    }

    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte header = in.readByte();
                if (header == 1) {
                    write(socket, new byte[] {1});
                    heartbeats++;
                    continue;
                }
                byte[] content = new byte[in.readUnsignedShort()];
                in.readFully(content);
                handle(socket, new JSONObject(new String(rc4(CLIENT_ENCRYPT_KEY, content), "UTF-8")));
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    private void handle(Socket socket, JSONObject msg) throws Exception {
        String apn = msg.optString("apn");
        switch (msg.getInt("t")) {
            case 0: {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                send(socket, new JSONObject().put("t", 1).put("st", 0).put("dt", token));
                break;
            }
            case 2:
                logins.add(msg.getString("dt"));
                // The status is 0 only for a token this instance issued and 1 otherwise, so tokens
                // do not outlive the server object.
                send(socket, new JSONObject().put("t", 3).put("st", tokens.contains(msg.getString("dt")) ? 0 : 1));
                break;
            // Registrations, tag and alias changes and ACKs are stored without any reply frame,
            // and unknown types are dropped.
            case 4:
                registrations.put(apn, msg);
                break;
            case 20:
            case 23: {
                Map<String, String> appTags = tags.computeIfAbsent(apn, k -> new ConcurrentHashMap<String, String>());
                JSONObject tag = msg.getJSONObject("tag");
                for (java.util.Iterator<String> keys = tag.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (msg.getInt("t") == 20) {
                        appTags.put(key, tag.getString(key));
                    } else {
                        appTags.remove(key);
                    }
                }
                break;
            }
            case 24:
                aliases.put(apn, msg.getJSONObject("tag").getString("xg_kw_tag_001_alias"));
                break;
            case 25:
                aliases.remove(apn);
                break;
            case 22:
                acks.add(msg);
                break;
            default:
                break;
        }
    }

    private synchronized void send(Socket socket, JSONObject msg) throws Exception {
        byte[] content = rc4(CLIENT_DECRYPT_KEY, msg.toString().getBytes("UTF-8"));
        // The frame is header 4, then the content length as a big-endian short, then the content,
        // so a 10-byte payload gives 13 bytes.
        write(socket, ByteBuffer.allocate(content.length + 3).put(ENCRYPTED).putShort((short) content.length).put(content).array());
    }

    private static void write(Socket socket, byte[] bytes) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    /** Pushes a message (t=21) to the device on the newest connection. */
    public void push(String apn, String appKey, JSONObject msg) throws Exception {
        send(current, new JSONObject().put("t", 21).put("msg", msg).put("apn", apn).put("ky", appKey)
                .put("seq", String.valueOf(++seq)));
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (current != null) {
            current.close();
        }
    }
}
