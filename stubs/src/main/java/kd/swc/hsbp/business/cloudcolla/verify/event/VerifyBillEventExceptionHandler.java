// Stand-in for the maker's verify-bill bus exception handler: logs and marks the event failed.
package kd.swc.hsbp.business.cloudcolla.verify.event;

import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

public class VerifyBillEventExceptionHandler implements SubscriberExceptionHandler {

    @Override
    public void handleException(Throwable exception, SubscriberExceptionContext context) {
        System.err.println("verify bill listener " + context.getSubscriberMethod() + " failed: " + exception);
        if (context.getEvent() instanceof AbstractVerifyBillEvent) {
            ((AbstractVerifyBillEvent) context.getEvent()).markFailed(exception);
        }
    }
}
