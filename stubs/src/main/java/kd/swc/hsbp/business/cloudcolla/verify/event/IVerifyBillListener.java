// Stand-in for the maker's verify-bill listener: one subscribed default method per bill lifecycle event.
package kd.swc.hsbp.business.cloudcolla.verify.event;

import com.google.common.eventbus.Subscribe;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillAuditEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDeleteEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDiscardEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSaveEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSubmitEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillUnAuditEvent;

public interface IVerifyBillListener {

    String getBillFormId();

    @Subscribe
    default void audit(BillAuditEvent event) {
    }

    @Subscribe
    default void submit(BillSubmitEvent event) {
    }

    @Subscribe
    default void save(BillSaveEvent event) {
    }

    @Subscribe
    default void unAudit(BillUnAuditEvent event) {
    }

    @Subscribe
    default void delete(BillDeleteEvent event) {
    }

    @Subscribe
    default void discard(BillDiscardEvent event) {
    }
}
