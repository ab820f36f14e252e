// Stand-in for the host platform's message acknowledger: records ack or deny per message id.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAcker {

    private final Map<String, String> states = new ConcurrentHashMap<>();

    public void ack(String messageId) {
        states.put(messageId, "ack");
    }

    public void deny(String messageId) {
        states.put(messageId, "deny");
    }

    /** "ack", "deny", or null when the consumer did neither. */
    public String getState(String messageId) {
        return states.get(messageId);
    }
}
