package io.caltevia.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the main class of the SDK through which everything function are invoked
 */
public final class CalteVia extends ClientAuthenticator {

    /**
     * This is the single shared instance. Every static method works on it, and so do the getters
     * and setters below, which read and write instance rather than this.
     */
    static CalteVia instance = new CalteVia();
    private App app;
    private User user;

    /**
     * Keyed by channel id. Each received open channel message is looked up here by its channel_id.
     */
    private HashMap<String, ChannelListener> channelListeners = new HashMap<>();

    protected ConnectListener connectListener;

    /**
     * Conection States of the Client
     */
    public enum ConnectionState {
        OPEN, CONNECTING, CLOSING, CLOSED
    }

    public interface ChatMessage {}

    /**
     * Starts CLOSED. Connecting sets CONNECTING, and only a successful users.auth reply sets OPEN.
     * Requests made before OPEN are logged and not sent.
     */
    private ConnectionState connectionState = ConnectionState.CLOSED;

    /**
     * Established Connection with the Server
     * @param uid User Id
     * @param connectListener Listener triggered on a successful connection
     */
    public static void connect(String uid, ConnectListener connectListener) {
        // The listener is stored before connecting because it is called later, from the users.auth
        // reply. Only one listener is kept, so a later connect replaces it.
        instance.connectListener = connectListener;
        instance.transportManager.connect(uid);
    }

    /**
     * Initialise SDK
     *
     * @param context Activity Context
     * @param appId Application Id
     */
    public static void init(Context context, String appId) {
        // Must run before any connect call, since connecting reads the app id from here. The
        // context is not kept.
        instance.app = new App(appId);
    }

    /**
     * Established Connection with Server
     * @param uid User Id
     * @param accessToken User Access Token
     * @param connectListener Listener triggered on a successful connection
     */
    public static void connect(String uid, String accessToken, ConnectListener connectListener) {
        instance.connectListener = connectListener;
        instance.transportManager.connect(uid, accessToken);
    }


    /**
     * Establish Connection with Server
     * @param uid User Id
     * @param host Required to connect with a custom server
     * @param port Required to connect with a custom server
     * @param connectListener Listener triggered on a successful connection
     */
    public static void connect(String uid, String host, String port, ConnectListener connectListener) {
        instance.connectListener = connectListener;
        // Host and port stay set on the transport, so later connect calls without them still use
        // these values.
        instance.transportManager.setHost(host);
        instance.transportManager.setPort(port);
        instance.transportManager.connect(uid);
    }

    /**
     * Established Connection with Server
     * @param uid User Id
     * @param accessToken User Access Token
     * @param host Required to connect with a custom server
     * @param port Required to connect with a custom server
     * @param connectListener Listener triggered on a successful connection
     */
    public static void connect(String uid, String accessToken, String host, String port, ConnectListener connectListener) {
        instance.connectListener = connectListener;
        instance.transportManager.setHost(host);
        instance.transportManager.setPort(port);
        instance.transportManager.connect(uid, accessToken);
    }

    /**
     * Get current Connection state of the Client
     * @return ConnectionState
     */
    public ConnectionState getConnectionState() {
        return instance.connectionState;
    }

    /**
     * Set the Connection State of the Client with the Server
     * @param connectionState Current Connection State with the Server
     */
    protected void setConnectionState(ConnectionState connectionState) {
        instance.connectionState = connectionState;
    }

    /**
     * Set details of the User currently logged in
     * @param user User Details
     */
    protected void setUser(Map user) {
        // Builds a new User on each users.auth or users.info reply. Callers holding an earlier
        // User keep the old object.
        instance.user = new User(user);
    }

    /**
     * Get details of the App
     * @return App Details
     */
    protected App getApp() {
        return instance.app;
    }

    /**
     * Set the App details
     * @param id App Id
     */
    protected void setApp(String id) {
        instance.app = new App(id);
    }

    /**
     * Get details of the User currently logged in
     * @return User Details
     */
    public User getUser() {
        return instance.user;
    }

    /**
     * Update Display Name of the User currently logged in
     * @param displayName New Display Name
     * @param userUpdateListener Listener triggered on a successful result
     */
    public static void updateUserDisplayName(final String displayName, UserUpdateListener userUpdateListener) {
        // The user is set only after a successful users.auth reply, so these update calls need
        // onConnected to have reported a user first.
        instance.user.updateDisplayNameOnServer(displayName, userUpdateListener);
    }

    /**
     * Update Profile Url of the User currently logged in
     * @param profileUrl New Profile Url
     * @param userUpdateListener Listener triggered on a successful result
     */
    public static void updateUserProfileUrl(final String profileUrl, UserUpdateListener userUpdateListener) {
        instance.user.updateProfileUrlOnServer(profileUrl, userUpdateListener);
    }

    /**
     * Update Avatar Url of the User currently logged in
     * @param avatarUrl New Avatar Url
     * @param userUpdateListener Listener triggered on a successful result
     */
    public static void updateUserAvatarUrl(final String avatarUrl, UserUpdateListener userUpdateListener) {
        instance.user.updateAvatarUrlOnServer(avatarUrl, userUpdateListener);
    }

    /**
     * The class that implements this callback is notified of new Open Channel Messages
     */
    public interface ChannelListener {
        public void onOpenChannelMessageReceived(final Message chatMessage);
    }

    /**
     * Registers a listener that is notified of new Open Channel Messages
     */
    public static void addChannelListener(final String channelId, final ChannelListener channelListener) {
        // A second call with the same channel id replaces the earlier listener.
        instance.channelListeners.put(channelId, channelListener);
    }

    /**
     * Returns the live map, not a copy.
     */
    protected HashMap<String, ChannelListener> getChannelListenersMap() {
        return channelListeners;
    }

    /**
     * The class that implements this callback is notified automatically when user succesfully connected with the Server.
     */
    public interface ConnectListener {
        /**
         * Called once per users.auth reply. On success it gets the user and a null exception. On
         * failure it gets a null user and an exception with the server's message and code.
         */
        public void onConnected(final User user, final CalteViaException calteViaException);
    }

    /**
     * The class that implements this callback is notified when user details are updated
     */
    public interface UserUpdateListener {
        /**
         * Called from a successful users.info reply with the refreshed user and a null exception.
         */
        public void onUpdated(final User user, final CalteViaException calteViaException);
    }
}
