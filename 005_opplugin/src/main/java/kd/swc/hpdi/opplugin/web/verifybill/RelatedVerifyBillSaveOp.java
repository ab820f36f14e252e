/*
 * Save plugin for the verification bill that also records the saved bills in an intermediate
 * table. Before the transaction, each bill's generic task-arrangement and collaboration-task
 * references are copied into type-specific fields. At the end of the transaction, a BillSaveEvent
 * carrying the bills and per-bill field values from the operation option is posted to
 * SumVerifyBillEventBus. An unsuccessful event throws, which fails the save. Saves whose option
 * bill_option_form is "list" skip the intermediate-table step entirely.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSaveEvent;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * description: 校验单保存 并且保存中间表记录
 *
 */
public class RelatedVerifyBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the field keys that SWCHisBaseDataHelper returns for this plugin's bill entity
        // type, so the framework loads them with the bills.
        fieldKeys.addAll(SWCHisBaseDataHelper.getFields(billEntityType));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 按任务安排类型和协作任务类型赋值对应的显示字段
        DynamicObject[] eventDataEntities = e.getDataEntities();
        for (DynamicObject eventDataEntity : eventDataEntities) {
            // 赋值关联单据id
            eventDataEntity.set("relbillid", eventDataEntity.getLong("id"));
            String taskArrangeClass = eventDataEntity.getString("taskarrangeclass");
            Object taskArrange = eventDataEntity.get("taskarrange");
            // The match ignores case, and a null or empty class falls to the else branch, so only
            // an explicit "hpdi_taskrule" fills taskrule; every other value lands in taskrulen.
            if ("hpdi_taskrule".equalsIgnoreCase(taskArrangeClass)) {
                eventDataEntity.set("taskrule", taskArrange);
            } else {
                eventDataEntity.set("taskrulen", taskArrange);
            }
            // 协作任务类型为空时，根据任务安排类型匹配
            String collaTaskClass = eventDataEntity.getString("collataskclass");
            if (SWCStringUtils.isEmpty(collaTaskClass)) {
                // The derived class is written back to the bill before the branch below, so the
                // task-center split uses the matched value rather than the empty one.
                collaTaskClass = HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(taskArrangeClass);
                eventDataEntity.set("collataskclass", collaTaskClass);
            }
            Object collaTask = eventDataEntity.get("collatask");
            // Same split as for the task arrangement: only "hpdi_taskcenter" (ignoring case) goes
            // to taskcenter, and anything else goes to taskcentern.
            if ("hpdi_taskcenter".equalsIgnoreCase(collaTaskClass)) {
                eventDataEntity.set("taskcenter", collaTask);
            } else {
                eventDataEntity.set("taskcentern", collaTask);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Saves triggered from the list form stop here, after the base call, so no
        // intermediate-table event is posted for them.
        if (isStop()) {
            return;
        }
        // 调用服务,吧数据保存到中间表中
        DynamicObject[] entities = e.getDataEntities();
        OperateOption option = this.getOption();
        //业务详情列表数据
        RefObject<String> refObject = new RefObject<>();
        // The option value is a Base64-serialized nested map keyed by two Long ids and then a
        // field name. It stays null if the option variable is absent.
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues = null;
        if (option.tryGetVariableValue("billFieldValues", refObject)) {
            billFieldValues = (Map<Long, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(refObject.getValue());
        }
        // Rule-engine results are consulted only when no non-empty billFieldValues came through.
        // The same refObject is reused, so its value is overwritten here.
        if (CollectionUtils.isEmpty(billFieldValues) && option.tryGetVariableValue("ruleEngineResults", refObject)) {
            Map<Long, Map<String, Object>> ruleEngineResults =
                (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(refObject.getValue());
            if (!CollectionUtils.isEmpty(ruleEngineResults)) {
                billFieldValues = CollaMsgVerifyBillHelper.getInstance().getBillFieldValues(ruleEngineResults);
            }
        }
        RefObject<String> formObject = new RefObject<>();
        // Defaults to an empty string when the option carries no notSaveBillFromIds, so the event
        // never receives null for this key.
        String notSaveBillFromIds = "";
        if (option.tryGetVariableValue("notSaveBillFromIds", formObject)) {
            notSaveBillFromIds = formObject.getValue();
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("summaryVerifyBill", entities);
        param.put("billFieldValues", billFieldValues);
        param.put("notSaveBillFromIds", notSaveBillFromIds);
        BillSaveEvent billSaveEvent = new BillSaveEvent(param);
        // 单据保存->保存中间表
        SumVerifyBillEventBus.getInstance().post(billSaveEvent);

        // The event's success flag is read after posting; false throws a KDBizException with the
        // helper's error tips, failing the whole operation.
        if (!billSaveEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }

    /**
     * Returns true only when bill_option_form equals "list", ignoring case; a missing variable
     * leaves the value null, which yields false.
     */
    private boolean isStop() {
        OperateOption option = this.getOption();
        RefObject<String> refObject = new RefObject<String>();
        option.tryGetVariableValue("bill_option_form", refObject);
        String value = refObject.getValue();
        return "list".equalsIgnoreCase(value);
    }
}
