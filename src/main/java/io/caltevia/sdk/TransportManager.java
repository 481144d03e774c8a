/*
 * Owns the WebSocket link to the chat server. connect builds the socket URL from scheme, host,
 * port, app id and user id (plus an optional access token), opens the socket and marks the client
 * CONNECTING. Text frames are decoded by Gson into ChatMessage and passed to the client's event
 * manager, which sets OPEN once authentication succeeds. send transmits only while OPEN: it
 * numbers each request and parks its callback in listeners under "r_" plus that number, for the
 * event manager to claim. scheduleHeartbeat starts the ping chain run by HeartbeatScheduler.
 */
package io.caltevia.sdk;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class TransportManager {

    /**
     * Replaced by each connect call, so send writes to the socket opened most recently.
     */
    private WebSocket webSocket;
    private CalteVia calteVia;
    /**
     * One Gson instance both decodes incoming frames and encodes outgoing requests.
     */
    private Gson gson = new Gson();
    /**
     * setHost and setPort change only the host and port, so the scheme stays wss.
     */
    private String scheme = "wss";
    private String host = "api.messaging.example";
    private String port = "443";
    private OkHttpClient httpClient;
    /**
     * Given in seconds: HeartbeatScheduler multiplies it by 1000, so 30 gives a 30000 ms wait
     * between pings.
     */
    private Integer heartbeatIntervalSeconds = 30;
    private HeartbeatScheduler heartbeatScheduler;
    /**
     * Starts at 0 and is incremented before use, so the first request sent carries r = 1. Only
     * requests sent while OPEN use up a number.
     */
    private Integer requestCounter = 0;
    /**
     * Maps keys of the form "r_" plus a request number to callback objects. send fills it and
     * EventManager removes each entry when the matching reply arrives.
     */
    protected HashMap listeners = new HashMap();

    TransportManager(CalteVia calteVia) {
        this.calteVia = calteVia;
    }

    public void authenticate() {

    }

    /**
     * Receives WebSocket events, forwards incoming messages to the event manager and tracks the connection state.
     */
    private final class WebSocketHandler extends WebSocketListener {

        private CalteVia calteVia;
        WebSocketHandler(CalteVia calteVia) {
            this.calteVia = calteVia;
        }

        /**
         * Opening the socket does not change the state; it stays CONNECTING until the users.auth
         * reply is handled.
         */
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }

        @Override
        public void onMessage(WebSocket webSocket, String receivedPayload) {
            Log.d("WS Receiving", receivedPayload);
            // Gson fills the ChatMessage fields t, d and to from the same-named JSON keys. Objects
            // nested in d become generic maps and numbers become Double.
            ChatMessage chatMsg = gson.fromJson(receivedPayload, ChatMessage.class);
            calteVia.getEventManager().handleMessage(chatMsg);
        }

        /**
         * Binary frames are only logged in hex and never reach the event manager.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            System.out.println("Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            calteVia.setConnectionState(CalteVia.ConnectionState.CLOSING);
            // Answers the server's close with code 1000, normal closure, so the close handshake
            // completes and onClosed follows.
            webSocket.close(1000, null);
            System.out.println("Closing : " + code + " / " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            calteVia.setConnectionState(CalteVia.ConnectionState.CLOSED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure also sets CLOSED, so later send calls are only logged until a new connect
            // succeeds.
            calteVia.setConnectionState(CalteVia.ConnectionState.CLOSED);
            System.out.println("WS Error : " + t.getMessage());
        }
    }

    /**
     * Sets a custom host, reached over the same encrypted connection as the default one
     */
    protected void setHost(String h) {
        this.host = h;
    }

    protected void setPort(String p) {
        this.port = p;
    }

    /**
     * init must have run first, because the URL reads calteVia.getApp().getId(). Each call creates
     * a new OkHttpClient and socket.
     */
    public void connect(String uid) {
        System.out.println("USER ID : "+ uid);
        httpClient = new OkHttpClient();
        Uri.Builder wsUrl = new Uri.Builder();
        // The host and port go into the authority as given, joined by a colon. For example, app id
        // a1 and user u1 give the host followed by :443/chat/1.0?app_id=a1&user_id=u1.
        wsUrl.scheme(this.scheme).encodedAuthority(this.host + ":" + this.port)
                .appendPath("chat")
                .appendPath("1.0")
                .appendQueryParameter("app_id", calteVia.getApp().getId())
                .appendQueryParameter("user_id", uid);
        Request request = new Request.Builder().url(wsUrl.build().toString()).build();

        WebSocketHandler listener = new WebSocketHandler(calteVia);
        webSocket = httpClient.newWebSocket(request, listener);
        // OkHttp connects asynchronously, so the listener's callbacks run later on its own thread.
        calteVia.setConnectionState(CalteVia.ConnectionState.CONNECTING);
    }

    /**
     * Same as connect(uid), except the token is added as a third query parameter, access_token.
     */
    public void connect(String uid, String accessToken) {
        System.out.println("USER ID : "+ uid);
        httpClient = new OkHttpClient();
        Uri.Builder wsUrl = new Uri.Builder();
        wsUrl.scheme(this.scheme).encodedAuthority(this.host + ":" + this.port)
                .appendPath("chat")
                .appendPath("1.0")
                .appendQueryParameter("app_id", calteVia.getApp().getId())
                .appendQueryParameter("user_id", uid)
                .appendQueryParameter("access_token", accessToken);
        Request request = new Request.Builder().url(wsUrl.build().toString()).build();

        WebSocketHandler listener = new WebSocketHandler(calteVia);
        webSocket = httpClient.newWebSocket(request, listener);
        calteVia.setConnectionState(CalteVia.ConnectionState.CONNECTING);
    }

    /**
     * synchronized so that the counter increment, listener registration and socket write of one
     * request do not interleave with another, such as a heartbeat sent from the timer thread. A
     * reply's to value must equal the r sent here for its callback to be found.
     */
    public synchronized void send(Map request) {
        if(calteVia.getConnectionState() == CalteVia.ConnectionState.OPEN) {
            this.requestCounter++;
            request.put("r", this.requestCounter);
            if(request.get("l") != null) {
                System.out.println("truing to remove" + request.get("l"));
                listeners.put("r_" + this.requestCounter, request.get("l"));
                // Removing l keeps the callback object out of the JSON frame; only t, d and r are
                // sent.
                request.remove("l");
            }

            Log.d("WS Sending", gson.toJson(request));
            webSocket.send(gson.toJson(request));
        } else {
            // When not OPEN the request is only logged at error level. It takes no number, is not
            // sent, and its callback is never registered, so it will not fire.
            Log.e("WS Sending", gson.toJson(request));
        }
    }

    /**
     * Each call creates a scheduler whose timer fires once. HeartbeatTask calls this method again,
     * which chains one ping per interval.
     */
    public void scheduleHeartbeat() {
        heartbeatScheduler = new HeartbeatScheduler(heartbeatIntervalSeconds, calteVia);
    }
}
