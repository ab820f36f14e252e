// Stand-in for the host platform's message queue: a published message goes to the consumer the metadata binds to its queue.
package kd.bos.mq;

import java.util.Map;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * The bindings come from the project's metadata file hpdi-queues.properties (`<queue>=<consumer class>`).
 * Delivery is immediate, on the publishing thread; the message is not redelivered.
 */
public class MessageQueue {

    private static final Log LOGGER = LogFactory.getLog(MessageQueue.class);

    private static final MessageAcker ACKER = new MessageAcker();

    /** Delivers the message and returns its id; {@link #getState(String)} tells whether it was acked or denied. */
    public static String publish(String queue, Object message) {
        Map<String, String> bindings = ServiceFactory.loadMetadata("hpdi-queues.properties");
        String consumerClass = bindings.get(queue);
        if (consumerClass == null) {
            throw new IllegalArgumentException("no consumer bound to queue " + queue);
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass, e);
        }
        String messageId = UUID.randomUUID().toString();
        try {
            consumer.onMessage(message, messageId, false, ACKER);
        } catch (RuntimeException e) {
            // Left neither acked nor denied, as the host leaves a message whose consumer failed.
            LOGGER.error("consumer " + consumerClass + " failed on message " + messageId, e);
        }
        return messageId;
    }

    public static String getState(String messageId) {
        return ACKER.getState(messageId);
    }
}
