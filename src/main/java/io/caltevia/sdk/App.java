package io.caltevia.sdk;

/**
 * This class contains public methods that may be used to retrieve information about the App
 */
public class App {

    private String appId;

    /**
     * Constructor for Application class
     *
     * @param id Application Id
     */
    public App(String id) {
        this.appId = id;
    }

    /**
     * @return Application Id
     */
    protected String getId() {
        return this.appId;
    }
}
