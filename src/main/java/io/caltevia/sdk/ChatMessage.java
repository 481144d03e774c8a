package io.caltevia.sdk;

import java.util.HashMap;

// Field names match the JSON keys read by Gson: request id, data payload and message type
public class ChatMessage {
    protected Integer to;
    /**
     * An untyped map, so Gson gives nested objects as Maps and numbers as Doubles.
     */
    protected HashMap d;
    protected String t;
}
