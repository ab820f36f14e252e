/*
 * Clears the link between task-center tasks and their summary verification bills. Inside the
 * transaction it maps each non-zero sumverifybillid to its task id and posts a ClearTaskIdEvent
 * carrying that map on the verification bill event bus. If the event reports failure, it aborts
 * with the helper's error text. Otherwise it blanks sumverifybillid on every task.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;

/**
 * 任务中心清除核实单中的任务ID
 *
 */
public class TaskCenterRelatedClearVerifyBillOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("sumverifybillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        super.beginOperationTransaction(event);
        DynamicObject[] data = event.getDataEntities();
        Map<Long, Long> idMap = new HashMap<>(data.length);
        for (DynamicObject datum : data) {
            long relBillId = datum.getLong("sumverifybillid");
            // Zero means the task has no linked bill, so it is skipped; if two tasks share a bill
            // id, the later task's id replaces the earlier one.
            if (relBillId != 0) {
                idMap.put(datum.getLong("sumverifybillid"), datum.getLong("id"));
            }
        }

        // With nothing linked, no event is posted and no task is changed.
        if (CollectionUtils.isEmpty(idMap)) {
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("idMap", idMap);
        ClearTaskIdEvent clearTaskIdEvent = new ClearTaskIdEvent(param);
        SumVerifyBillEventBus.getInstance().post(clearTaskIdEvent);
        if (!clearTaskIdEvent.isSuccess()) {
            // Throwing here stops the operation before any task's link is cleared.
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
        for (DynamicObject datum : data) {
            // Runs for every task, including those that had no linked bill.
            datum.set("sumverifybillid", null);
        }

    }

}
