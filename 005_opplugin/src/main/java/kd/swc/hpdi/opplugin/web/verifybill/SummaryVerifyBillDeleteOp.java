/*
 * Delete operation for summary verification bills, validated by SummaryVerifyBillDeleteValidator.
 * After deletion it finds the message-receive records the deleted bills pointed to. Any record
 * still referenced by another summary bill whose status is not "F" is left alone. The rest have
 * taskcreatestatus set to "A" and are saved.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 汇总校验单操作-删除
 */
public class SummaryVerifyBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("billstatus");
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SummaryVerifyBillDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 重置消息接收记录的任务生成标识
        DynamicObject[] data = e.getDataEntities();
        // Both sets are sized to the batch; ids of zero are skipped, so bills without a receive
        // record add nothing to the record set.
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
        // Looks for other bills, not in this delete batch, that share a receive record and are not
        // in status "F". For example, deleting bills 1 and 2 on record 10 while bill 3 (status C)
        // also uses record 10 keeps record 10 out of the update; if bill 3 were in status F,
        // record 10 would be reset.
        DynamicObject[] ids = orm.queryOriginalArray("id,orgmsgrecvcenter.id", new QFilter[]{
            new QFilter("orgmsgrecvcenter.id", "in", allRecvIdSet), new QFilter("id", "not in", idSet),
            new QFilter("billstatus", "!=", "F")});
        Set<Long> notInRecIdSet = new HashSet<>(ids.length);
        for (DynamicObject obj : ids) {
            notInRecIdSet.add(obj.getLong("orgmsgrecvcenter.id"));
        }
        allRecvIdSet.removeAll(notInRecIdSet);
        // Nothing to reset when every touched record is still in use by another bill.
        if (CollectionUtils.isEmpty(allRecvIdSet)) {
            return;
        }
        // 修改数据
        SWCDataServiceHelper recOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        // Records are loaded by id and updated in place, so records that no longer exist are
        // simply not found.
        DynamicObject[] query = recOrm.query("id,taskcreatestatus", new QFilter[]{new QFilter("id", "in", allRecvIdSet)});
        if (query == null || query.length == 0) {
            return;
        }
        for (DynamicObject object : query) {
            object.set("taskcreatestatus", "A");
        }
        recOrm.save(query);
    }
}
