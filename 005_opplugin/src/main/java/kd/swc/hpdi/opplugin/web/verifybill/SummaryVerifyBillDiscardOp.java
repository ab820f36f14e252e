/*
 * Discard operation for summary verification bills, validated by
 * SummaryVerifyBillDiscardValidator. At the end of the transaction, it first resets
 * taskcreatestatus to "A" on message-receive records that no longer have another live bill. It
 * then posts a BillDiscardEvent so the related bills are discarded too. The receive-record update
 * runs before the event, and a failed event throws a KDBizException. SummaryVerifyBillUnApprovedOp
 * reuses this flow.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDiscardValidator;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDiscardEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 汇总校验单操作-作废
 */
public class SummaryVerifyBillDiscardOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SummaryVerifyBillDiscardOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SummaryVerifyBillDiscardValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        // 消息接收记录下已无其他有效单据时，重置其任务生成标识
        updateMsgRecvStatus(data);
        // 调用服务作废关联单据
        relatedDiscardBills(data);
    }

    /**
     * Posts the whole batch under the key "summaryBills" and checks the event's success flag
     * afterwards; false throws with the helper's error tips.
     */
    private void relatedDiscardBills(DynamicObject[] data) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("summaryBills", data);
        BillDiscardEvent billDiscardEvent = new BillDiscardEvent(param);
        SumVerifyBillEventBus.getInstance().post(billDiscardEvent);
        if (!billDiscardEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }

    /**
     * Works like the delete plugin's reset, but a bill in status "F" or "E" no longer counts as
     * keeping its receive record in use.
     */
    private static void updateMsgRecvStatus(DynamicObject[] data) {
        Set<Long> allRecvIdSet = new HashSet<>(data.length);
        Set<Long> idSet = new HashSet<>(data.length);
        for (DynamicObject datum : data) {
            long recId = datum.getLong("orgmsgrecvcenter.id");
            if (recId != 0) {
                allRecvIdSet.add(recId);
            }
            long id = datum.getLong("id");
            if (id != 0) {
                idSet.add(id);
            }
        }
        // 查询同一消息接收记录下的其他单据
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_summaryvbill");
        // Excludes the bills in this batch and those in status F or E. For example, discarding
        // bill 1 on record 10 while bill 2 on record 10 has status E leaves record 10 in the set,
        // so it is reset.
        DynamicObject[] ids = orm.queryOriginalArray("id,orgmsgrecvcenter.id", new QFilter[]{
            new QFilter("orgmsgrecvcenter.id", "in", allRecvIdSet), new QFilter("id", "not in", idSet), new QFilter(
            "billstatus", "not in", Arrays.asList("F", "E"))});
        Set<Long> notInRecIdSet = new HashSet<>(ids.length);
        for (DynamicObject obj : ids) {
            notInRecIdSet.add(obj.getLong("orgmsgrecvcenter.id"));
        }
        allRecvIdSet.removeAll(notInRecIdSet);
        // Nothing to reset when every touched record is still held by another live bill.
        if (CollectionUtils.isEmpty(allRecvIdSet)) {
            return;
        }
        // 修改数据
        SWCDataServiceHelper recOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        DynamicObject[] query = recOrm.query("id,taskcreatestatus", new QFilter[]{new QFilter("id", "in", allRecvIdSet)});
        if (query == null || query.length == 0) {
            return;
        }
        for (DynamicObject object : query) {
            object.set("taskcreatestatus", "A");
        }
        // Only the taskcreatestatus value changes; records are loaded with just id and
        // taskcreatestatus before saving.
        recOrm.save(query);
    }
}
