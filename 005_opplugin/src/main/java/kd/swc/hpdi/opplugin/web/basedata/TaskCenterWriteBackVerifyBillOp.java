/*
 * After the save transaction, writes each task's id and entity type back to the summary
 * verification bill it links to. For every task with a non-zero sumverifybillid, it builds a map
 * per bill id holding the task class and task id. It then posts a WriteBackTaskIdEvent with all of
 * these maps on the verification bill event bus. If the event reports failure, it aborts with the
 * helper's error text.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务中心核实单
 *
 */
public class TaskCenterWriteBackVerifyBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("sumverifybillid");
    }

    /**
     * 任务中心回写核实单id
     * @param args
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] data = args.getDataEntities();
        Map<Long, Map<String, Object>> idMap = new HashMap<>(data.length);
        String type = null;
        for (DynamicObject datum : data) {
            long relBillId = datum.getLong("sumverifybillid");
            if (relBillId != 0) {
                // The type name is taken from the first linked task and reused, so every entry
                // carries the same collaTaskClass.
                if (SWCStringUtils.isEmpty(type)){
                    type = datum.getDataEntityType().getName();
                }
                // Tasks that share a bill id reuse one inner map, so the last task's id overwrites
                // the earlier ones.
                Map<String, Object> tempMap = idMap.computeIfAbsent(datum.getLong("sumverifybillid"), item -> new HashMap<>(16));
                datum.getDynamicObjectType().getName();
                tempMap.put("collaTaskClass", type);
                tempMap.put("collaTaskId", datum.getLong("id"));
            }

        }
        // With no linked bills, nothing is posted.
        if (CollectionUtils.isEmpty(idMap)) {
            return;
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("idMap", idMap);
        WriteBackTaskIdEvent writeBackTaskIdEvent = new WriteBackTaskIdEvent(param);
        SumVerifyBillEventBus.getInstance().post(writeBackTaskIdEvent);
        if (!writeBackTaskIdEvent.isSuccess()) {
            // Throwing here fails the operation when the verification bills could not take the
            // task ids.
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }

}
