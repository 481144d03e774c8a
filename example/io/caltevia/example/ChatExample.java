/*
 * Walks one user through the SDK against a local ChatServer, as a single Robolectric test:
 * connect, rename, create and join an open channel, send two messages, read its history and
 * participants, then create and list a group channel. Every SDK call reports through a callback.
 * Each step therefore completes a fresh CompletableFuture from that callback and blocks on it with
 * await. This keeps the steps in order and lets each use the result of the one before. The server
 * is shut down in the finally block whichever step throws.
 */
package io.caltevia.example;

import io.caltevia.sdk.CalteVia;
import io.caltevia.sdk.GroupChannel;
import io.caltevia.sdk.Message;
import io.caltevia.sdk.OpenChannel;
import io.caltevia.sdk.User;
import io.caltevia.stub.ChatServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A short tour of the SDK against the stand-in chat server: run it with mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatExample {

    /**
     * Waits at most five seconds; a callback that never fires makes get throw a TimeoutException,
     * which fails the run instead of hanging it.
     */
    private static <T> T await(CompletableFuture<T> result) throws Exception {
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer();
        server.start();
        try {
            CalteVia.init(RuntimeEnvironment.getApplication(), "example-app");

            CompletableFuture<User> connected = new CompletableFuture<>();
            // The error argument e is dropped here, so only the user reaches the future.
            CalteVia.connect("alice", server.getHost(), server.getPort(), (user, e) -> connected.complete(user));
            System.out.println("Connected as " + await(connected).getDisplayName());

            CompletableFuture<User> renamed = new CompletableFuture<>();
            CalteVia.updateUserDisplayName("Alice", (user, e) -> renamed.complete(user));
            System.out.println("Display name is now " + await(renamed).getDisplayName());

            CompletableFuture<OpenChannel> created = new CompletableFuture<>();
            OpenChannel.create("general", created::complete);
            OpenChannel general = await(created);
            System.out.println("Created open channel " + general.getName() + " with id " + general.getId());

            CompletableFuture<Void> joined = new CompletableFuture<>();
            general.join(() -> joined.complete(null));
            await(joined);
            System.out.println("Joined " + general.getName());

            // Each message gets its own future, since a CompletableFuture completes only once and
            // a shared one would keep the first answer.
            for (String text : new String[] {"Hello, everyone!", "Anyone here?"}) {
                CompletableFuture<Map> sent = new CompletableFuture<>();
                general.sendMessage(text, sent::complete);
                Map message = await(sent);
                System.out.println("Sent message " + message.get("id") + ": " + message.get("text"));
            }

            CompletableFuture<List<Message>> loaded = new CompletableFuture<>();
            // Asks for up to ten earlier messages with reverse false, which ChannelTest expects to
            // come oldest first; both messages sent above fit within that limit.
            general.createPreviousMessageListQuery().load(10, false, loaded::complete);
            for (Message message : await(loaded)) {
                System.out.println("History: " + message.getUser().getDisplayName() + ": " + message.getText());
            }

            CompletableFuture<List<User>> participants = new CompletableFuture<>();
            general.createParticipantListQuery().get(participants::complete);
            System.out.println(general.getName() + " has " + await(participants).size() + " participant(s)");

            CompletableFuture<GroupChannel> group = new CompletableFuture<>();
            // With the flag false a new channel is made each time; ChannelTest shows true reusing
            // a channel that has the same members.
            GroupChannel.create("friends", new String[] {"bob", "carol"}, false, group::complete);
            GroupChannel friends = await(group);
            System.out.println("Created group channel " + friends.getName() + " with id " + friends.getId());

            CompletableFuture<List<GroupChannel>> mine = new CompletableFuture<>();
            GroupChannel.createGroupChannelListQuery().get(mine::complete);
            // The server was created fresh for this run and alice belongs to one group channel, so
            // the list is expected to hold just friends.
            for (GroupChannel channel : await(mine)) {
                System.out.println("My group channel: " + channel.getName() + " (" + channel.getId() + ")");
            }
        } finally {
            server.shutdown();
        }
    }
}
