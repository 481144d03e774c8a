package io.caltevia.sdk;

import io.caltevia.stub.ChatServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Starts one ChatServer for all the SDK's tests, so that no server's closing reaches the shared client.
 * The JVM's own TLS serves the stand-in's wss, so Robolectric installs no Conscrypt in its place.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SdkTestBase {

    /**
     * Static and shared by every test class. It is never shut down, so the shared client never
     * sees it close.
     */
    static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once per test class, and this check keeps it to a single server.
        if (server == null) {
            server = new ChatServer();
            server.start();
        }
    }

    @Before
    public void initSdk() {
        // app-1 is also the app id that ChannelTest's second user connects with.
        CalteVia.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    static User connect(String uid) throws Exception {
        CompletableFuture<User> connected = new CompletableFuture<>();
        CalteVia.connect(uid, server.getHost(), server.getPort(), (user, e) -> connected.complete(user));
        return await(connected);
    }

    static <T> T await(CompletableFuture<T> result) throws Exception {
        // Waits at most 5 seconds. A callback that never comes fails the test with a
        // TimeoutException.
        return result.get(5, TimeUnit.SECONDS);
    }
}
