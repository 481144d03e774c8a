/*
 * Tests open and group channels against the ChatServer shared through SdkTestBase. Each test
 * connects a user of its own, then drives the SDK through small helpers that each turn one
 * callback into one CompletableFuture and block on it, so the calls within a test run in sequence.
 * OtherUser plays a second participant over a raw WebSocket: it writes request frames by hand and
 * picks out the answer whose to matches its request number. Channels persist on the server between
 * tests, so each test checks only channels it created itself rather than assuming an empty server.
 */
package io.caltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;

public class ChannelTest extends SdkTestBase {

    /**
     * A second user on a plain OkHttp WebSocket, waiting for the answer to each of its requests
     */
    private static final class OtherUser extends WebSocketListener {
        /**
         * Filled on OkHttp's listener thread and drained by request on the test thread; the
         * blocking queue lets request wait for the next frame.
         */
        private final BlockingQueue<Map> frames = new LinkedBlockingQueue<>();
        private final WebSocket webSocket;
        /**
         * Request numbers, incremented before each send so the first request is 1; the server
         * echoes the number back as to.
         */
        private int requests;

        OtherUser(String uid) {
            // The query parameters name the app and the user this connection authenticates as;
            // app-1 is the app id SdkTestBase initialises the SDK with.
            String url = "wss://" + server.getHost() + ":" + server.getPort() + "/chat/1.0?app_id=app-1&user_id=" + uid;
            // Connecting is asynchronous; request can send at once because OkHttp queues frames
            // until the socket is open.
            webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Gson parses each frame into a raw Map in which JSON numbers become Double, which is
            // why request reads to through Number.
            frames.add(new Gson().fromJson(text, Map.class));
        }

        Map request(String type, String channelId, String text) throws InterruptedException {
            HashMap request = new HashMap();
            request.put("t", type);
            HashMap data = new HashMap();
            data.put("id", channelId);
            data.put("text", text);
            request.put("d", data);
            // The pre-increment gives this request the next number, and the loop below compares
            // each answer's to with that same value.
            request.put("r", ++requests);
            webSocket.send(new Gson().toJson(request));
            // Frames without a matching to are skipped: the users.auth and app.info frames sent on
            // open, pushed messages and answers to earlier requests. The five-second wait restarts
            // with each frame, and a silent stretch of that length ends the loop.
            for (Map frame = frames.poll(5, TimeUnit.SECONDS); frame != null; frame = frames.poll(5, TimeUnit.SECONDS)) {
                if (frame.get("to") != null && ((Number) frame.get("to")).intValue() == requests) {
                    return (Map) frame.get("d");
                }
            }
            // Reached only when five seconds pass with no frame at all, so the test fails instead
            // of waiting forever.
            throw new AssertionError("no answer to " + type);
        }
    }

    private static OpenChannel createOpenChannel(String name) throws Exception {
        CompletableFuture<OpenChannel> created = new CompletableFuture<>();
        OpenChannel.create(name, created::complete);
        return await(created);
    }

    private static void join(OpenChannel channel) throws Exception {
        CompletableFuture<Void> joined = new CompletableFuture<>();
        channel.join(() -> joined.complete(null));
        await(joined);
    }

    private static Map sendMessage(OpenChannel channel, String text) throws Exception {
        CompletableFuture<Map> sent = new CompletableFuture<>();
        channel.sendMessage(text, sent::complete);
        return await(sent);
    }

    private static List<User> participants(OpenChannel channel) throws Exception {
        CompletableFuture<List<User>> listed = new CompletableFuture<>();
        channel.createParticipantListQuery().get(listed::complete);
        return await(listed);
    }

    /**
     * Every message must carry the display name hana, the user that
     * loadsPreviousMessagesInBothOrders connects as and never renames.
     */
    private static List<String> texts(OpenChannel channel, int limit, boolean reverse) throws Exception {
        CompletableFuture<List<Message>> loaded = new CompletableFuture<>();
        channel.createPreviousMessageListQuery().load(limit, reverse, loaded::complete);
        List<String> texts = new ArrayList<>();
        for (Message message : await(loaded)) {
            assertEquals("hana", message.getUser().getDisplayName());
            texts.add(message.getText());
        }
        return texts;
    }

    @Test
    public void updatesOwnUser() throws Exception {
        connect("ivan");
        CompletableFuture<User> named = new CompletableFuture<>();
        CalteVia.updateUserDisplayName("Ivan", (user, e) -> named.complete(user));
        assertEquals("Ivan", await(named).getDisplayName());

        // Updating the profile and avatar URLs must leave the new display name in place, so each
        // update changes only its own field.
        CompletableFuture<User> profiled = new CompletableFuture<>();
        CalteVia.updateUserProfileUrl("https://profiles.test/ivan", (user, e) -> profiled.complete(user));
        assertEquals("Ivan", await(profiled).getDisplayName());
        CompletableFuture<User> avatared = new CompletableFuture<>();
        CalteVia.updateUserAvatarUrl("https://avatars.test/ivan.png", (user, e) -> avatared.complete(user));
        assertEquals("Ivan", await(avatared).getDisplayName());
    }

    @Test
    public void createsGetsAndListsOpenChannels() throws Exception {
        connect("jack");
        OpenChannel lobby = createOpenChannel("lobby");
        assertEquals("lobby", lobby.getName());

        CompletableFuture<OpenChannel> got = new CompletableFuture<>();
        OpenChannel.get(lobby.getId(), got::complete);
        assertEquals("lobby", await(got).getName());

        // The server is shared, so channels from other tests may be listed too; the check below is
        // for membership, not for the whole list.
        CompletableFuture<List<OpenChannel>> listed = new CompletableFuture<>();
        OpenChannel.createOpenChannelListQuery().get(listed::complete);
        List<String> ids = new ArrayList<>();
        for (OpenChannel channel : await(listed)) {
            ids.add(channel.getId());
        }
        assertTrue(ids.contains(lobby.getId()));
    }

    @Test
    public void getWithUnknownIdNeverAnswers() throws Exception {
        connect("kate");
        // Neither callback is expected to fire for an id the server does not know.
        CompletableFuture<OpenChannel> open = new CompletableFuture<>();
        OpenChannel.get("unknown", open::complete);
        CompletableFuture<GroupChannel> group = new CompletableFuture<>();
        GroupChannel.get("unknown", group::complete);
        // answers come in order, so once a later request is answered the earlier ones never will be
        createOpenChannel("after-unknown");
        assertFalse(open.isDone());
        assertFalse(group.isDone());
    }

    @Test
    public void joinsAndLeaves() throws Exception {
        connect("liam");
        OpenChannel channel = createOpenChannel("corner");
        join(channel);
        // The channel is new, so the user who just joined is its only participant; after leave it
        // has none.
        assertEquals(1, participants(channel).size());

        CompletableFuture<Void> left = new CompletableFuture<>();
        channel.leave(() -> left.complete(null));
        await(left);
        assertEquals(0, participants(channel).size());
    }

    @Test
    public void sendsAndReceivesMessages() throws Exception {
        connect("mona");
        OpenChannel channel = createOpenChannel("talk");
        join(channel);
        // The sender's answer carries the message back, so its text equals what was sent.
        assertEquals("hello", sendMessage(channel, "hello").get("text"));

        CompletableFuture<Message> received = new CompletableFuture<>();
        // Listeners are keyed by channel id; the one on elsewhere must stay silent while a message
        // arrives on talk.
        CalteVia.addChannelListener(channel.getId(), received::complete);
        CompletableFuture<Message> elsewhere = new CompletableFuture<>();
        CalteVia.addChannelListener(createOpenChannel("elsewhere").getId(), elsewhere::complete);
        OtherUser nick = new OtherUser("nick");
        // nick joins through its own socket so that the server counts it as a second participant
        // of talk.
        assertEquals(true, nick.request("open_channels.join", channel.getId(), null).get("ok"));
        // nick's message is pushed to mona, a connected participant other than the sender, and so
        // reaches the listener on talk.
        nick.request("open_channels.message", channel.getId(), "hi mona");
        assertEquals("hi mona", await(received).getText());
        // a later answer comes after every listener of the message has been called
        participants(channel);
        assertFalse(elsewhere.isDone());
    }

    @Test
    public void loadsPreviousMessagesInBothOrders() throws Exception {
        connect("hana");
        OpenChannel channel = createOpenChannel("history");
        // hana sends without joining first, yet the messages are still kept in the channel's
        // history.
        for (String text : new String[] {"one", "two", "three"}) {
            sendMessage(channel, text);
        }
        // Three messages with a limit of 2 give the last two: oldest first when not reversed,
        // newest first when reversed.
        assertEquals(Arrays.asList("two", "three"), texts(channel, 2, false));
        assertEquals(Arrays.asList("three", "two"), texts(channel, 2, true));
    }

    @Test
    public void listsParticipantsOfTwoUsers() throws Exception {
        connect("owen");
        OpenChannel channel = createOpenChannel("pair");
        join(channel);
        // request waits for pia's join answer, so the membership is in place before the
        // participants are asked for.
        new OtherUser("pia").request("open_channels.join", channel.getId(), null);
        assertEquals(2, participants(channel).size());
    }

    @Test
    public void createsGetsAndListsGroupChannels() throws Exception {
        connect("quinn");
        CompletableFuture<GroupChannel> created = new CompletableFuture<>();
        GroupChannel.create("team", new String[] {"rita", "sam"}, false, created::complete);
        GroupChannel team = await(created);

        CompletableFuture<GroupChannel> got = new CompletableFuture<>();
        GroupChannel.get(team.getId(), got::complete);
        assertEquals("team", await(got).getName());

        CompletableFuture<GroupChannel> distinct = new CompletableFuture<>();
        // Same members in another order and a new name, but with distinct true the existing
        // channel comes back, so the ids match.
        GroupChannel.create("team again", new String[] {"sam", "rita"}, true, distinct::complete);
        assertEquals(team.getId(), await(distinct).getId());

        CompletableFuture<List<GroupChannel>> listed = new CompletableFuture<>();
        GroupChannel.createGroupChannelListQuery().get(listed::complete);
        List<GroupChannel> mine = await(listed);
        // The distinct create made no new channel, and only channels that include quinn are
        // listed, so team is the single entry.
        assertEquals(1, mine.size());
        assertEquals(team.getId(), mine.get(0).getId());
    }
}
