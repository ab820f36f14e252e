/*
 * Summary verify bill listener that handles only the task id write back and batch clear events and
 * overrides none of the interface's lifecycle callbacks. It passes each event's source map to the
 * matching handler through VerifyBillDataService under app "hpdi" and form "hpdi_summaryvbill".
 * The result then goes back on the event.
 */
package kd.swc.hpdi.business.verify.listener;

import com.google.common.eventbus.Subscribe;

import java.util.Map;

import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;
import kd.swc.hsbp.business.cloudcolla.verify.handler.factory.VerifyBillHandlerFactory;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

public class SummaryVerifyBillListener implements IVerifyBillListener {
    private String getVerifyApp(){
        return "hpdi";
    }

    @Override
    public String getBillFormId() {
        return "hpdi_summaryvbill";
    }


    @Subscribe
    public void writeBackTaskId(WriteBackTaskIdEvent event){
        execute(event, VerifyBillHandlerType.WRITE_BACK_TASK_ID);
    }

    @Subscribe
    public void clearTaskId(ClearTaskIdEvent event){
        execute(event, VerifyBillHandlerType.BATCH_CLEAR_TASK_ID);
    }

    /**
     * Same steps as BaseVerifyBillListener.execute; this class implements the interface directly
     * instead of extending that class.
     */
    private void execute(AbstractVerifyBillEvent event, VerifyBillHandlerType type) {
        Map<String, Object> result = VerifyBillDataService.getInstance().accept(VerifyBillHandlerFactory.create(type),
                getVerifyApp(), getBillFormId(), event.getSource());
        event.success(this, result);
    }
}
