/*
 * Stand-in for the chat server, which can't be had here: a small working server of WebSockets on a
 * free loopback port, served over TLS through mockwebserver's WebSocket upgrade. Users and channels
 * are kept in memory, one state per instance, and every answer is computed from the frames it was sent.
 */
package io.caltevia.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Chat server answering the SDK's frames: {"t": type, "d": {...}, "r": n} in, {"t": type, "d": {"ok": ..., ...}, "to": n} out
 */
public final class ChatServer {

    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Channel> openChannels = new LinkedHashMap<>();
    private final Map<String, Channel> groupChannels = new LinkedHashMap<>();
    private final Map<WebSocket, String> connections = new HashMap<>();
    private int nextId = 1;

    /**
     * An open or group channel: its members are the participants of an open channel
     */
    private static final class Channel {
        final String id;
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();

        Channel(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Map<String, Object> info() {
            Map<String, Object> info = new HashMap<>();
            info.put("id", id);
            info.put("name", name);
            return info;
        }
    }

    /**
     * Starts serving wss on a free loopback port, with a certificate of its own that this JVM's
     * default trust store is then set to, as a device trusts the real server's certificate
     */
    public void start() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName())
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("chat-server", certificate.certificate());
        File trustStore = File.createTempFile("chat-server", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "chat-server".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "chat-server");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                return new MockResponse().withWebSocketUpgrade(new Connection(url.queryParameter("app_id"),
                        url.queryParameter("user_id"), url.queryParameter("access_token")));
            }
        });
        server.start();
    }

    public String getHost() {
        return server.getHostName();
    }

    public String getPort() {
        return String.valueOf(server.getPort());
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * One client's WebSocket: authenticates its user on open, then answers its requests
     */
    private final class Connection extends WebSocketListener {
        private final String appId;
        private final String userId;
        private final String accessToken;

        Connection(String appId, String userId, String accessToken) {
            this.appId = appId;
            this.userId = userId;
            this.accessToken = accessToken;
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            synchronized (ChatServer.this) {
                if (userId == null || userId.isEmpty()) {
                    Map<String, Object> refused = answer(false, "message", "A user id is required");
                    refused.put("code", 400);
                    send(webSocket, "users.auth", refused, null);
                    return;
                }
                Map<String, Object> user = users.get(userId);
                if (user == null) {
                    user = new HashMap<>();
                    user.put("id", userId);
                    user.put("display_name", userId);
                    user.put("profile_url", "");
                    user.put("avatar_url", "");
                    users.put(userId, user);
                }
                connections.put(webSocket, userId);
                Map<String, Object> shown = new HashMap<>(user);
                if (accessToken != null) {
                    shown.put("check_access_token", true);
                }
                send(webSocket, "users.auth", answer(true, "user", shown), null);
                Map<String, Object> app = new HashMap<>();
                app.put("id", appId);
                send(webSocket, "app.info", answer(true, "app", app), null);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (ChatServer.this) {
                handle(webSocket, userId, gson.fromJson(text, MAP));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (ChatServer.this) {
                connections.remove(webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            onClosed(webSocket, 1006, null);
        }
    }

    private void handle(WebSocket webSocket, String userId, Map<String, Object> frame) {
        if (!connections.containsKey(webSocket)) {
            return;
        }
        Map<String, Object> d = frame.get("d") instanceof Map ? (Map<String, Object>) frame.get("d") : new HashMap<>();
        Object id = d.get("id");
        String type = (String) frame.get("t");
        String answerType = type;
        Map<String, Object> answer;
        switch (type) {
            case "users.update":
                answerType = "users.info";
                answer = updateUser(d);
                break;
            case "open_channels.create":
                answerType = "open_channels.created";
                answer = answer(true, "open_channel", newChannel(openChannels, (String) d.get("name")).info());
                break;
            case "open_channels.get":
                answerType = "open_channels.info";
                answer = info("open_channel", openChannels.get(id));
                break;
            case "open_channels.list":
                answer = answer(true, "open_channels", infos(openChannels.values()));
                break;
            case "open_channels.join":
            case "open_channels.leave":
                answerType = type.equals("open_channels.join") ? "open_channels.joined" : "open_channels.left";
                answer = membership(openChannels.get(id), userId, type.equals("open_channels.join"));
                break;
            case "open_channels.message":
                answerType = "open_channels.message.sent";
                answer = sendMessage(webSocket, userId, openChannels.get(id), (String) d.get("text"));
                break;
            case "open_channels.get_history":
                answerType = "open_channels.history";
                answer = history(openChannels.get(id), (Number) d.get("limit"), Boolean.TRUE.equals(d.get("reverse")));
                break;
            case "open_channels.get_participants":
                answerType = "open_channels.participants";
                answer = participants(openChannels.get(id));
                break;
            case "group_channels.create":
                answerType = "group_channels.created";
                answer = createGroupChannel(userId, d);
                break;
            case "group_channels.get":
                answerType = "group_channels.info";
                answer = info("group_channel", groupChannels.get(id));
                break;
            case "group_channels.my_list":
                List<Channel> mine = new ArrayList<>();
                for (Channel channel : groupChannels.values()) {
                    if (channel.members.contains(userId)) {
                        mine.add(channel);
                    }
                }
                answer = answer(true, "group_channels", infos(mine));
                break;
            default:
                // ping, and any type this server does not know, get no answer
                return;
        }
        send(webSocket, answerType, answer, (Number) frame.get("r"));
    }

    private Map<String, Object> updateUser(Map<String, Object> d) {
        Map<String, Object> user = users.get(d.get("id"));
        if (user == null) {
            return answer(false);
        }
        for (String key : new String[] {"display_name", "profile_url", "avatar_url"}) {
            if (d.containsKey(key)) {
                user.put(key, d.get(key));
            }
        }
        return answer(true, "user", user);
    }

    private Channel newChannel(Map<String, Channel> channels, String name) {
        Channel channel = new Channel(String.valueOf(nextId++), name);
        channels.put(channel.id, channel);
        return channel;
    }

    private Map<String, Object> info(String key, Channel channel) {
        return channel == null ? answer(false) : answer(true, key, channel.info());
    }

    private List<Map<String, Object>> infos(Collection<Channel> channels) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (Channel channel : channels) {
            infos.add(channel.info());
        }
        return infos;
    }

    private Map<String, Object> membership(Channel channel, String userId, boolean join) {
        if (channel == null) {
            return answer(false);
        }
        if (join) {
            channel.members.add(userId);
        } else {
            channel.members.remove(userId);
        }
        return answer(true);
    }

    /**
     * Keeps the message in the channel, pushes it to the other connected participants and answers the sender
     */
    private Map<String, Object> sendMessage(WebSocket sender, String userId, Channel channel, String text) {
        if (channel == null) {
            return answer(false);
        }
        Map<String, Object> message = new HashMap<>();
        message.put("id", String.valueOf(nextId++));
        message.put("channel_id", channel.id);
        message.put("text", text);
        message.put("user", new HashMap<>(users.get(userId)));
        channel.messages.add(message);
        for (Map.Entry<WebSocket, String> connection : connections.entrySet()) {
            if (!connection.getValue().equals(userId) && channel.members.contains(connection.getValue())) {
                send(connection.getKey(), "open_channels.message.receive", answer(true, "message", message), null);
            }
        }
        return answer(true, "message", message);
    }

    /**
     * The channel's last limit messages, oldest first, or newest first when reversed
     */
    private Map<String, Object> history(Channel channel, Number limit, boolean reverse) {
        if (channel == null) {
            return answer(false);
        }
        int size = channel.messages.size();
        int count = limit == null ? size : Math.max(0, Math.min(limit.intValue(), size));
        List<Map<String, Object>> messages = new ArrayList<>(channel.messages.subList(size - count, size));
        if (reverse) {
            Collections.reverse(messages);
        }
        return answer(true, "open_channel", contents(channel, "messages", messages));
    }

    private Map<String, Object> participants(Channel channel) {
        if (channel == null) {
            return answer(false);
        }
        List<Map<String, Object>> participants = new ArrayList<>();
        for (String member : channel.members) {
            participants.add(Collections.<String, Object>singletonMap("id", member));
        }
        return answer(true, "open_channel", contents(channel, "participants", participants));
    }

    private static Map<String, Object> contents(Channel channel, String key, List<?> values) {
        Map<String, Object> contents = new HashMap<>();
        contents.put("id", channel.id);
        contents.put(key, values);
        return contents;
    }

    /**
     * Members are the given ids and the creating user; a distinct channel reuses one with the same members
     */
    private Map<String, Object> createGroupChannel(String userId, Map<String, Object> d) {
        Set<String> members = new LinkedHashSet<>();
        if (d.get("participants") instanceof List) {
            for (Object participant : (List<?>) d.get("participants")) {
                members.add(String.valueOf(participant));
            }
        }
        members.add(userId);
        if (Boolean.TRUE.equals(d.get("is_distinct"))) {
            for (Channel channel : groupChannels.values()) {
                if (channel.members.equals(members)) {
                    return answer(true, "group_channel", channel.info());
                }
            }
        }
        Channel channel = newChannel(groupChannels, (String) d.get("name"));
        channel.members.addAll(members);
        return answer(true, "group_channel", channel.info());
    }

    private static Map<String, Object> answer(boolean ok) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("ok", ok);
        return answer;
    }

    private static Map<String, Object> answer(boolean ok, String key, Object value) {
        Map<String, Object> answer = answer(ok);
        answer.put(key, value);
        return answer;
    }

    private void send(WebSocket webSocket, String type, Map<String, Object> d, Number to) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("t", type);
        frame.put("d", d);
        if (to != null) {
            frame.put("to", to.intValue());
        }
        webSocket.send(gson.toJson(frame));
    }
}
