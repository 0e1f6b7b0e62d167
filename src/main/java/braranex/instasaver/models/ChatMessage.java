/*
 * An immutable value for one message as ChatDatabase returns it. All three fields are set once in
 * the constructor.
 */
package braranex.instasaver.models;

/**
 * One stored message. The type is "0" for a received message, as ChatDatabase stores it.
 */
public class ChatMessage {

    private final String message;
    private final String time;
    /**
     * Kept as a String, not a number, so compare it with equals("0").
     */
    private final String type;

    public ChatMessage(String message, String time, String type) {
        this.message = message;
        this.time = time;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }
}
