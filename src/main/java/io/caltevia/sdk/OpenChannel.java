package io.caltevia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests made while the connection is not OPEN are only logged. Their listeners are never stored
 * or called.
 */
public final class OpenChannel {
    private String channelId;
    private String channelName;

    protected OpenChannel(String id, String name) {
        this.channelId = id;
        this.channelName = name;
    }

    /**
     * Reads the same id and name keys that the reply maps use.
     */
    protected OpenChannel(Map openChannel) {
        this.channelId = (String) openChannel.get("id");
        this.channelName = (String) openChannel.get("name");
    }

    /**
     * Creates an OpenChannel instance in the cloud and returns the Channel instance through the onResult() method of the specified Listener.
     * @param name OpenChannel Name
     * @param createListener Listener triggered on successful creation of the Open Channel
     */
    public static void create(String name, CreateListener createListener) {
        // The reply arrives as open_channels.created. The listener is called only when ok is true.
        HashMap request = new HashMap();
        request.put("t", "open_channels.create");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        request.put("d", params);
        request.put("l", createListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * Fetches the OpenChannel instance for the provided id in the cloud and returns the Channel instance through the onResult() method of the specified Listener.
     * @param id OpenChannel Id
     * @param getListener Listener triggered on successful fetch of the Open Channel
     */
    public static void get(String id, GetListener getListener) {
        // The reply to this request arrives as open_channels.info.
        HashMap request = new HashMap();
        request.put("t", "open_channels.get");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        request.put("d", params);
        request.put("l", getListener);
        CalteVia.instance.transportManager.send(request);
    }

    public static OpenChannelListQuery createOpenChannelListQuery() {
        return new OpenChannelListQuery();
    }

    /**
     * Uses this channel's id. The reply arrives as open_channels.joined, and its listener receives
     * no data.
     */
    public void join(final JoinListener joinListener) {
        HashMap request = new HashMap();
        request.put("t", "open_channels.join");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", channelId);
        request.put("d", params);
        request.put("l", joinListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * The reply arrives as open_channels.left, and its listener receives no data.
     */
    public void leave(final LeaveListener leaveListener) {
        HashMap request = new HashMap();
        request.put("t", "open_channels.leave");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", channelId);
        request.put("d", params);
        request.put("l", leaveListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * Sent as open_channels.message, but the reply arrives as open_channels.message.sent with the
     * stored message map. Messages from other users go to channel listeners instead.
     */
    public void sendMessage(String message, SendMessageListener sendMessageListener) {
        HashMap request = new HashMap();
        request.put("t", "open_channels.message");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", channelId);
        params.put("text", message);
        request.put("d", params);
        request.put("l", sendMessageListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * The query keeps this channel and reads its id when load runs.
     */
    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }

    public UserListQuery createParticipantListQuery() {
        return new UserListQuery(this);
    }

    public String getName() {
        return this.channelName;
    }

    public String getId() {
        return this.channelId;
    }

    public interface SendMessageListener {
        public void onSent(final Map message);
    }

    public interface CreateListener {
        public void onResult(final OpenChannel channel);
    }

    public interface GetListener {
        public void onResult(final OpenChannel channel);
    }

    public interface JoinListener {
        public void onResult();
    }

    public interface LeaveListener {
        public void onResult();
    }
}
