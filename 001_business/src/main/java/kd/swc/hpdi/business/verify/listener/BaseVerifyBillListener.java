/*
 * Routes each verify bill event to a handler chosen by VerifyBillHandlerType and runs it through
 * VerifyBillDataService for one app and bill form. The audit, delete, submit, save, unAudit and
 * discard callbacks first call the interface defaults and then execute. The @Subscribe methods
 * take the custom events meant for a Guava EventBus. Subclasses supply only the app code and the
 * form id, which execute reads on every call, and the handler result goes back to the event
 * through success.
 */
package kd.swc.hpdi.business.verify.listener;

import com.google.common.eventbus.Subscribe;

import java.util.Map;

import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.RuleEngineConvertEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillAuditEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillChangeStatusEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDeleteEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDiscardEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSaveEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSubmitEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillUnAuditEvent;
import kd.swc.hsbp.business.cloudcolla.verify.handler.factory.VerifyBillHandlerFactory;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

public abstract class BaseVerifyBillListener implements IVerifyBillListener {
    /**
     * App code passed to VerifyBillDataService together with the form id; it is package-private,
     * so only subclasses in this package can supply it.
     */
    abstract String getVerifyApp();

    @Override
    public void audit(BillAuditEvent event) {
        // The interface default runs before the handler, so anything it does comes first; the same
        // order holds in the other five callbacks.
        IVerifyBillListener.super.audit(event);
        execute(event, VerifyBillHandlerType.AUDIT);
    }

    @Override
    public void delete(BillDeleteEvent event) {
        IVerifyBillListener.super.delete(event);
        execute(event, VerifyBillHandlerType.DELETE);
    }

    @Override
    public void submit(BillSubmitEvent event) {
        IVerifyBillListener.super.submit(event);
        execute(event, VerifyBillHandlerType.SUBMIT);
    }

    @Override
    public void save(BillSaveEvent event) {
        IVerifyBillListener.super.save(event);
        execute(event, VerifyBillHandlerType.SAVE);
    }

    @Override
    public void unAudit(BillUnAuditEvent event) {
        IVerifyBillListener.super.unAudit(event);
        execute(event, VerifyBillHandlerType.UNAUDIT);
    }

    @Override
    public void discard(BillDiscardEvent event) {
        IVerifyBillListener.super.discard(event);
        execute(event, VerifyBillHandlerType.DISCARD);
    }

    /**
     * Unlike the callbacks above, the subscribed methods call no interface default and go straight
     * to execute.
     */
    @Subscribe
    public void writeBackTaskId(WriteBackTaskIdEvent event) {
        execute(event, VerifyBillHandlerType.WRITE_BACK_TASK_ID);
    }

    @Subscribe
    public void clearTaskId(ClearTaskIdEvent event) {
        execute(event, VerifyBillHandlerType.BATCH_CLEAR_TASK_ID);
    }

    @Subscribe
    public void ruleEngineConvert(RuleEngineConvertEvent event) {
        execute(event, VerifyBillHandlerType.RULE_ENGINE_CONVERT);
    }

    @Subscribe
    public void changeStatus(BillChangeStatusEvent event) {
        execute(event, VerifyBillHandlerType.CHANGE_STATUS);
    }

    /**
     * Creates a handler for the type through the factory, then lets the data service apply it to
     * the event's source map under this listener's app and form.
     */
    private void execute(AbstractVerifyBillEvent event, VerifyBillHandlerType type) {
        Map<String, Object> result =
                VerifyBillDataService.getInstance().accept(VerifyBillHandlerFactory.create(type),
                        getVerifyApp(), getBillFormId(), event.getSource());
        // Passes the handler's result map and this listener back to the event.
        event.success(this, result);
    }

}
