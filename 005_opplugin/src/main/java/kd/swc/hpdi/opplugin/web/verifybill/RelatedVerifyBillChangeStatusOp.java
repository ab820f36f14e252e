/*
 * After a status-change operation's work, publishes a BillChangeStatusEvent carrying the bills to
 * SumVerifyBillEventBus. If the event reports failure, the operation fails with the helper's error
 * tips. billstatus, auditstatus and auditdate are loaded onto the bills beforehand.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillChangeStatusEvent;

/**
 * description: 状态变更
 *
 */
public class RelatedVerifyBillChangeStatusOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        //获取字段集合
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();
        // With no entities there is nothing to publish, so the event is skipped.
        if(dataEntities == null){
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        // The bills go under the key summaryBills, the same key the audit operation uses for its
        // BillAuditEvent.
        param.put("summaryBills" , dataEntities);
        BillChangeStatusEvent billChangeStatusEvent = new BillChangeStatusEvent(param);
        SumVerifyBillEventBus.getInstance().post(billChangeStatusEvent);
        // The event's success flag is read after post returns; on failure, the message comes from
        // CollaMsgVerifyBillHelper.getErrorTips.
        if (!billChangeStatusEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }

    }



}
