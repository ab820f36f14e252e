/*
 * Routes verify-bill events to listeners read from the SUMMARY_VERIFY_BILL group configuration.
 * getInstance builds a new bus on every call and passes it to the synchronized init, which
 * registers each configured listener and then sets isInit. If no listeners are configured, the bus
 * is returned with none registered and isInit stays false. The superclass is given a
 * VerifyBillEventExceptionHandler. The Object overload of post accepts only
 * AbstractVerifyBillEvent instances.
 */
package kd.swc.hpdi.business.verify;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hsbp.business.cloudcolla.verify.event.AbstractVerifyEventBus;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.cloudcolla.verify.event.VerifyBillEventExceptionHandler;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

/**
 * 汇总核对单事件总线。
 */
public class SumVerifyBillEventBus extends AbstractVerifyEventBus {
    private static final Log LOGGER = LogFactory.getLog(SumVerifyBillEventBus.class);
    private volatile boolean isInit = false;

    /**
     * 延迟初始化
     */
    static class Load {
        private static final SumVerifyBillEventBus INSTANCE = getSingleInstance();
    }

    public static SumVerifyBillEventBus getInstance() {
        return getSingleInstance();
    }

    private static SumVerifyBillEventBus getSingleInstance() {
        SumVerifyBillEventBus eventBus = new SumVerifyBillEventBus();
        init(eventBus);
        return eventBus;
    }

    private static synchronized void init(SumVerifyBillEventBus eventBus) {
        try {
            // The flag stops a second registration on the same bus; a bus fresh from
            // getSingleInstance always arrives here with it false.
            if (eventBus.isInit) {
                return;
            }
            List<IVerifyBillListener> listenerList = CollaMsgVerifyBillHelper.getInstance().queryListenerByGroupConfig(
                    "SUMMARY_VERIFY_BILL");
            // A null or empty list returns early without setting isInit.
            if (CollectionUtils.isEmpty(listenerList)) {
                return;
            }
            for (IVerifyBillListener listener : listenerList) {
                eventBus.register(listener);
            }
            eventBus.isInit = true;
        } catch (Exception ex) {
            // Errors are logged and rethrown, so no bus with missing listeners is returned.
            LOGGER.error("[colla] init SumVerifyBillEventBus error", ex);
            // The ErrorCode has an empty code and carries the original exception's message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    private SumVerifyBillEventBus() {
        super(new VerifyBillEventExceptionHandler());
    }

    @Override
    public void post(Object event) {
        // Other event types are rejected with IllegalArgumentException naming their class.
        if (event instanceof AbstractVerifyBillEvent) {
            super.post(event);
            return;
        }
        throw new IllegalArgumentException(event.getClass().getName() + " not supported yet.");
    }

    /**
     * This overload is chosen at compile time when the argument's static type is
     * AbstractVerifyBillEvent, so it needs no instanceof check.
     */
    public void post(AbstractVerifyBillEvent event) {
        super.post(event);
    }
}
