/*
 * Holds a message's id, text and sender, built either from strings or from a decoded map whose
 * user entry becomes a User.
 */
package io.caltevia.sdk;

import java.util.Map;

public class Message {
    private String id;
    /**
     * Both constructors overwrite this value, even with null.
     */
    private String text = "default";

    private User user;

    public Message(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public Message(Map msg) {
        this.id = (String) msg.get("id");
        this.text = (String) msg.get("text");
        this.user = new User((Map) msg.get("user"));
    }

    public String getText() {
        return text;
    }

    public User getUser() {return user;}
}
