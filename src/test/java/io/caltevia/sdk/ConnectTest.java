/*
 * Tests the four connect overloads, a refused connect and a request made while the client is not
 * connected, all against the shared ChatServer. A successful connect is judged by two checks: the
 * returned user's display name must equal the user id, which no test here renames, and the
 * client's state must be OPEN.
 */
package io.caltevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class ConnectTest extends SdkTestBase {

    private static void assertConnected(String uid, CompletableFuture<User> connected) throws Exception {
        assertEquals(uid, await(connected).getDisplayName());
        assertEquals(CalteVia.ConnectionState.OPEN, CalteVia.instance.getConnectionState());
    }

    @Test
    public void everyConnectFormGetsTheServersUser() throws Exception {
        // The two forms without host and port rely on the transport manager's host and port, so
        // these are set on it directly first.
        CalteVia.instance.transportManager.setHost(server.getHost());
        CalteVia.instance.transportManager.setPort(server.getPort());
        CompletableFuture<User> plain = new CompletableFuture<>();
        CalteVia.connect("carol", (user, e) -> plain.complete(user));
        assertConnected("carol", plain);

        CompletableFuture<User> token = new CompletableFuture<>();
        CalteVia.connect("dave", "token-1", (user, e) -> token.complete(user));
        assertConnected("dave", token);

        CompletableFuture<User> hosted = new CompletableFuture<>();
        CalteVia.connect("erin", server.getHost(), server.getPort(), (user, e) -> hosted.complete(user));
        assertConnected("erin", hosted);

        CompletableFuture<User> hostedToken = new CompletableFuture<>();
        CalteVia.connect("frank", "token-2", server.getHost(), server.getPort(), (user, e) -> hostedToken.complete(user));
        assertConnected("frank", hostedToken);
    }

    @Test
    public void emptyUserIdIsRefused() throws Exception {
        CompletableFuture<CalteViaException> refused = new CompletableFuture<>();
        // An empty user id must come back as an error with the message A user id is required and
        // code 400, leaving the client CLOSED.
        CalteVia.connect("", server.getHost(), server.getPort(), (user, e) -> refused.complete(e));
        CalteViaException e = await(refused);
        assertEquals("A user id is required", e.getMessage());
        assertEquals(400, e.getErrorCode());
        assertEquals(CalteVia.ConnectionState.CLOSED, CalteVia.instance.getConnectionState());
    }

    @Test
    public void requestWhileNotConnectedSendsNothing() throws Exception {
        // With the state forced to CLOSED, create is expected to send nothing. After a real
        // connect the list must not contain never-sent, so the request was neither sent nor held
        // back for later.
        CalteVia.instance.setConnectionState(CalteVia.ConnectionState.CLOSED);
        OpenChannel.create("never-sent", channel -> { });

        connect("gina");
        CompletableFuture<List<OpenChannel>> listed = new CompletableFuture<>();
        OpenChannel.createOpenChannelListQuery().get(listed::complete);
        for (OpenChannel channel : await(listed)) {
            assertNotEquals("never-sent", channel.getName());
        }
    }
}
