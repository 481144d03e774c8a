package io.caltevia.sdk;

import java.util.Map;

public class Message {
    private String id;
    private String text = "default";

    private User user;

    public Message(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public Message(Map msg) {
        String id = (String) msg.get("id");
        String text = (String) msg.get("text");
        User user = new User((Map) msg.get("user"));

        this.id = id;
        this.text = text;
        this.user = user;
    }

    public String getText() {
        return text;
    }

    public User getUser() {return user;}
}
