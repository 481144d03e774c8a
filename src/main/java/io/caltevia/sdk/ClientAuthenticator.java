package io.caltevia.sdk;

/**
 * Base of the SDK's main class: creates the transport and the event manager of the client
 */
public abstract class ClientAuthenticator {

    protected TransportManager transportManager;
    private EventManager eventManager;

    /**
     * Casts this to CalteVia, so any subclass that is not CalteVia throws ClassCastException here.
     */
    ClientAuthenticator() {
        this.transportManager = new TransportManager((CalteVia) this);
        this.eventManager = new EventManager((CalteVia) this);
    }

    /**
     * @return Event Manager that handles the messages received from the Server
     */
    protected EventManager getEventManager() {
        return this.eventManager;
    }
}
