/*
 * Represents a group channel by id and name and sends the requests that create or fetch one. Each
 * static request builds a map with type t, params d and callback l and hands it to the transport
 * manager. send moves the callback into its listeners map, and EventManager later passes the
 * resulting channel to it.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.Map;

public class GroupChannel {
    private String channelId;
    private String channelName;

    protected GroupChannel(String id, String name) {
        this.channelId = id;
        this.channelName = name;
    }

    /**
     * Gson serializes the userIds array as a JSON array under participants. The callback fires
     * only on an ok reply.
     */
    public static void create(String name, String[] userIds, Boolean isDistinct, CreateListener createListener) {
        HashMap request = new HashMap();
        request.put("t", "group_channels.create");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("participants", userIds);
        params.put("is_distinct", isDistinct);
        request.put("d", params);
        request.put("l", createListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * Looks the channel up by id. The reply arrives as group_channels.info and reaches the
     * GetListener.
     */
    public static void get(String id, GetListener getListener) {
        HashMap request = new HashMap();
        request.put("t", "group_channels.get");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        request.put("d", params);
        request.put("l", getListener);
        CalteVia.instance.transportManager.send(request);
    }

    /**
     * Each query is a new, stateless object.
     */
    public static GroupChannelListQuery createGroupChannelListQuery() {
        return new GroupChannelListQuery();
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

    public interface JoinListener {
        public void onResult();
    }

    public interface LeaveListener {
        public void onResult();
    }

    public interface CreateListener {
        public void onResult(final GroupChannel groupChannel);
    }

    public interface GetListener {
        public void onResult(final GroupChannel groupChannel);
    }
}
