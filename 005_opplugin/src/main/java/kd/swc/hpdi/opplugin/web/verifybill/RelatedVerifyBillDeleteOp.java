/*
 * At the end of a delete operation's transaction, saves the bills through the hpdi_summaryvbill
 * data service and then publishes a BillDeleteEvent to SumVerifyBillEventBus. If the event reports
 * failure, the operation fails with the helper's error tips. Unlike the audit and status-change
 * events, this one carries bill ids rather than the bill objects.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.ArrayList;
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
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDeleteEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * description: 删除操作
 *
 */
public class RelatedVerifyBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        //获取字段集合
        List<String> fieldKeys = event.getFieldKeys();
        // Loads the message-center, organization, task rule and flow fields on the bills; within
        // this class, only id is read back.
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("orgmsgrecvcenter.msgcontent");
        fieldKeys.add("org");
        fieldKeys.add("executeseq");
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskrule");
        fieldKeys.add("taskrule.sourcevid");
        fieldKeys.add("taskrule.immediately");
        fieldKeys.add("dutyworkrole");
        fieldKeys.add("changetime");
        fieldKeys.add("orgteam");
        fieldKeys.add("flowtype");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();
        // The list holds one id per bill in the order received, and its initial size is the bill
        // count.
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long billId = dataEntity.getLong("id");
            ids.add(billId);
        }
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_summaryvbill");
        // The save happens before the event is posted, so the handlers run after it.
        orm.save(dataEntities);

        Map<String, Object> param = new HashMap<>();
        // Handlers receive the ids under the key summaryIds.
        param.put("summaryIds", ids);
        BillDeleteEvent billDeleteEvent = new BillDeleteEvent(param);
        SumVerifyBillEventBus.getInstance().post(billDeleteEvent);
        // Throwing here, inside endOperationTransaction, makes the operation fail with
        // CollaMsgVerifyBillHelper's error tips.
        if (!billDeleteEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }





}
