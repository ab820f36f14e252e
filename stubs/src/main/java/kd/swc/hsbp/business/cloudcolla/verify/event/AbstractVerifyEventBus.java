// Stand-in for the maker's verify-bill event bus: a guava EventBus with a given exception handler.
package kd.swc.hsbp.business.cloudcolla.verify.event;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionHandler;

public abstract class AbstractVerifyEventBus extends EventBus {

    protected AbstractVerifyEventBus(SubscriberExceptionHandler handler) {
        super(handler);
    }
}
