/*
 * Turns each decoded server message into changes to client state and calls to waiting callbacks.
 * handleMessage switches on the message type t and passes the data payload d to one private
 * handler, plus the reply id when the reply completes a request. The handler finds its callback by
 * removing the key "r_" plus that id from the transport manager's listeners map, which send filled
 * when the request went out, so each callback runs at most once. Incoming open-channel messages
 * instead go to the listener registered for their channel_id. Payloads with ok false are dropped,
 * except for users.auth, which reports the error to the connect listener.
 */
package io.caltevia.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state of its own besides the client, so every handler reads and writes the client and
 * its transport manager.
 */
public class EventManager {
    private CalteVia calteVia;

    /**
     * Takes the client whose user, app, connection state and listener maps the handlers update.
     */
    EventManager(CalteVia calteVia) {
        this.calteVia = calteVia;
    }

    /**
     * Reads only the type t, the payload d and the reply id to. The id is passed on only to
     * handlers that complete a callback registered by send.
     */
    protected void handleMessage(ChatMessage chatMsg) {
        // A switch on the type string, with no default: any type not listed here has no effect.
        switch (chatMsg.t) {
            // The auth reply carries no request id; its callback is the connect listener stored by
            // CalteVia.connect.
            case "users.auth":
                handleUsersAuth(chatMsg.d);
                break;
            case "users.info":
                handleUsersInfo(chatMsg.d, chatMsg.to);
                break;
            case "app.info":
                handleAppInfo(chatMsg.d);
                break;
            case "group_channels.created":
                handleGroupChannelCreated(chatMsg.d, chatMsg.to);
                break;
            case "group_channels.info":
                handleGroupChannelInfo(chatMsg.d, chatMsg.to);
                break;
            case "group_channels.my_list":
                handleGroupChannelList(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.created":
                handleOpenChannelCreated(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.history":
                handleOpenChannelHistory(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.info":
                handleOpenChannelInfo(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.joined":
                handleOpenChannelJoined(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.left":
                handleOpenChannelLeft(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.list":
                handleOpenChannelList(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.message.sent":
                handleOpenChannelMessageSent(chatMsg.d, chatMsg.to);
                break;
            case "open_channels.participants":
                handleOpenChannelParticipants(chatMsg.d, chatMsg.to);
                break;
            // A pushed message with no reply id, so it is routed by channel and not by request.
            case "open_channels.message.receive":
                handleOpenChannelMessageReceived(chatMsg.d);
                break;
        }
    }

    /**
     * On success it stores the user, sets OPEN and then calls the connect listener. The order
     * matters because send transmits only while OPEN, so requests made inside onConnected would be
     * dropped if the state were set later. After that it starts the heartbeat chain.
     */
    private void handleUsersAuth(HashMap data) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map user = (Map) data.get("user");
            calteVia.setUser(user);
            calteVia.setConnectionState(CalteVia.ConnectionState.OPEN);
            calteVia.connectListener.onConnected(calteVia.getUser(), null);
            calteVia.transportManager.scheduleHeartbeat();
        } else {
            calteVia.setConnectionState(CalteVia.ConnectionState.CLOSED);
            // Gson decodes JSON numbers inside untyped maps as Double, so the code is read through
            // Number. For example, 401 arrives as 401.0 and intValue gives 401.
            calteVia.connectListener.onConnected(null, new CalteViaException((String) data.get("message"), ((Number) data.get("code")).intValue()));
        }
    }

    /**
     * Replaces the stored user with one built from the payload, then sets display_name on it
     * explicitly before handing it to the UserUpdateListener that was waiting on this request id.
     */
    private void handleUsersInfo(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map user = (Map) data.get("user");
            calteVia.setUser(user);
            calteVia.getUser().setDisplayName((String) user.get("display_name"));
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                CalteVia.UserUpdateListener userUpdateListener = (CalteVia.UserUpdateListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                userUpdateListener.onUpdated(calteVia.getUser(), null);
            }
        }
    }

    /**
     * Replaces the stored App with one made from the payload's app id. No callback is involved.
     */
    private void handleAppInfo(HashMap data) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map app = (Map) data.get("app");
            calteVia.setApp((String) app.get("id"));
        }
    }

    /**
     * Builds the channel from the id and name alone and passes it to the CreateListener stored for
     * this request. The cast holds only if that key was registered by a group channel create
     * request.
     */
    private void handleGroupChannelCreated(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map groupChannel = (Map) data.get("group_channel");
            GroupChannel gc = new GroupChannel((String) groupChannel.get("id"), (String) groupChannel.get("name"));
            // The get only guards the cast and the call. remove fetches the callback and drops the
            // key in one step, so a second reply with the same id finds nothing.
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                GroupChannel.CreateListener createListener = (GroupChannel.CreateListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                createListener.onResult(gc);
            }
        }
    }

    /**
     * Same shape as the created reply, but the callback is cast to a GetListener.
     */
    private void handleGroupChannelInfo(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map groupChannel = (Map) data.get("group_channel");
            GroupChannel gc = new GroupChannel((String) groupChannel.get("id"), (String) groupChannel.get("name"));
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                GroupChannel.GetListener getListener = (GroupChannel.GetListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                getListener.onResult(gc);
            }
        }
    }

    /**
     * Keeps the server's order. An empty array still calls the handler, with an empty list.
     */
    private void handleGroupChannelList(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            List groupChannels = (List) data.get("group_channels");
            List<GroupChannel> groupChannelList = new ArrayList<>();
            for (Map groupChannel : (List<Map>) groupChannels) {
                groupChannelList.add(new GroupChannel((String) groupChannel.get("id"), (String) groupChannel.get("name")));
            }
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                GroupChannelListQuery.ResultHandler resultHandler = (GroupChannelListQuery.ResultHandler) calteVia.transportManager.listeners.remove("r_" + requestId);
                resultHandler.onResult(groupChannelList);
            }
        }
    }

    /**
     * Reply to OpenChannel.create: the channel is built from id and name only.
     */
    private void handleOpenChannelCreated(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map openChannel = (Map) data.get("open_channel");
            OpenChannel oc = new OpenChannel((String) openChannel.get("id"), (String) openChannel.get("name"));
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannel.CreateListener createListener = (OpenChannel.CreateListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                createListener.onResult(oc);
            }
        }
    }

    /**
     * Reply to OpenChannel.get, delivered to a GetListener.
     */
    private void handleOpenChannelInfo(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map openChannel = (Map) data.get("open_channel");
            OpenChannel oc = new OpenChannel((String) openChannel.get("id"), (String) openChannel.get("name"));
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannel.GetListener getListener = (OpenChannel.GetListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                getListener.onResult(oc);
            }
        }
    }

    /**
     * Same as the group list: server order is kept and an empty array gives an empty list.
     */
    private void handleOpenChannelList(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            List openChannels = (List) data.get("open_channels");
            List<OpenChannel> openChannelList = new ArrayList<>();
            for (Map openChannel : (List<Map>) openChannels) {
                openChannelList.add(new OpenChannel((String) openChannel.get("id"), (String) openChannel.get("name")));
            }
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannelListQuery.ResultHandler resultHandler = (OpenChannelListQuery.ResultHandler) calteVia.transportManager.listeners.remove("r_" + requestId);
                resultHandler.onResult(openChannelList);
            }
        }
    }

    /**
     * Join and leave replies carry no data that is used; onResult only signals success.
     */
    private void handleOpenChannelJoined(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannel.JoinListener joinListener = (OpenChannel.JoinListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                joinListener.onResult();
            }
        }
    }

    private void handleOpenChannelLeft(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannel.LeaveListener leaveListener = (OpenChannel.LeaveListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                leaveListener.onResult();
            }
        }
    }

    /**
     * The message map is passed to onSent exactly as decoded, with no Message object built.
     */
    private void handleOpenChannelMessageSent(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map message = (Map) data.get("message");
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                OpenChannel.SendMessageListener sendMessageListener = (OpenChannel.SendMessageListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                sendMessageListener.onSent(message);
            }
        }
    }

    /**
     * The messages sit under open_channel.messages. Each one goes through Message(Map), which also
     * builds the sender from its nested user map.
     */
    private void handleOpenChannelHistory(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            List messages = (List) ((Map) data.get("open_channel")).get("messages");
            List<Message> messageList = new ArrayList<Message>();
            for (Map message : (List<Map>) messages) {
                messageList.add(new Message(message));
            }
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                PreviousMessageListQuery.ResultListener resultListener = (PreviousMessageListQuery.ResultListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                resultListener.onResult(messageList);
            }
        }
    }

    /**
     * The participants sit under open_channel.participants, and only each participant's id is
     * kept.
     */
    private void handleOpenChannelParticipants(HashMap data, Integer requestId) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            List participants = (List) ((Map) data.get("open_channel")).get("participants");
            List<User> participantList = new ArrayList<>();
            for (Map participant : (List<Map>) participants) {
                // Each participant is tied to the shared CalteVia.instance, not to the client held
                // by this manager.
                participantList.add(new User((String) participant.get("id"), CalteVia.instance));
            }
            if (calteVia.transportManager.listeners.get("r_" + requestId) != null) {
                UserListQuery.ResultListener resultListener = (UserListQuery.ResultListener) calteVia.transportManager.listeners.remove("r_" + requestId);
                resultListener.onResult(participantList);
            }
        }
    }

    /**
     * Needs no request id. The message is delivered only if a listener was added for its
     * channel_id; otherwise it is dropped.
     */
    private void handleOpenChannelMessageReceived(HashMap data) {
        Boolean ok = (Boolean) data.get("ok");
        if (ok) {
            Map message = (Map) data.get("message");
            // Uses the id and text constructor, so the delivered Message has no user and getUser
            // returns null.
            Message msg = new Message((String) message.get("id"), (String) message.get("text"));
            // addChannelListener uses put, so each channel has at most one listener and the latest
            // one replaces any earlier one.
            CalteVia.ChannelListener channelListener = calteVia.getChannelListenersMap().get(message.get("channel_id"));
            if (channelListener != null) {
                channelListener.onOpenChannelMessageReceived(msg);
            }
        }
    }
}
