/*
 * Disables task-center entries and tidies the linked summary verify bills and message-receive
 * records after the transaction. The ids of the linked summary bills are collected, and those
 * still present in hpdi_summaryvbill have a ClearTaskIdEvent posted on the event bus; a failed
 * event aborts the operation with a business exception. Then, for each entry whose linked bill is
 * not among those still present, its message-receive record gets taskcreatestatus "A". A record is
 * left alone when some enabled entry of the same type still points at it.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterDisableValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务中心禁用操作类
 */
public class TaskCenterDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        List<String> fieldKeys = event.getFieldKeys();
        // Keys needed by the validator and by endOperationTransaction, notably sumverifybillid and
        // the orgmsgrecvcenter reference.
        fieldKeys.add("enable");
        fieldKeys.add("taskexecutestatus");
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("executeseq");
        fieldKeys.add("sumverifybillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hpdi_summaryvbill");
        // An id of 0 means the entry has no linked bill; the set drops duplicates when several
        // entries share a bill.
        Set<Long> idList = Arrays.stream(dataEntities).filter(item -> item.getLong("sumverifybillid") != 0L)
                .map(item -> item.getLong("sumverifybillid")).collect(Collectors.toSet());
        // With no linked bills, an empty set is passed, so every entry's message-receive record is
        // a candidate for status "A".
        if (CollectionUtils.isEmpty(idList)) {
            setOrgMsgRecvCenterStatus(dataEntities, Collections.emptySet());
            return;
        }
        // Checks which linked bills still exist, because entries can point at bills that have been
        // removed.
        DynamicObject[] queryData = swcDataServiceHelper.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", idList)});
        if (queryData == null || queryData.length == 0) {
            setOrgMsgRecvCenterStatus(dataEntities, Collections.emptySet());
            return;
        }
        Set<Long> existBillIds = Arrays.stream(queryData).map(item -> item.getLong("id")).collect(Collectors.toSet());
        Map<String, Object> param = new HashMap<>(16);
        // The event takes the existing bill ids as a list under the key summaryIds.
        param.put("summaryIds", existBillIds.stream().collect(Collectors.toList()));
        ClearTaskIdEvent clearTaskIdEvent = new ClearTaskIdEvent(param);
        // isSuccess is read right after post, so the outcome must already be set when post
        // returns.
        SumVerifyBillEventBus.getInstance().post(clearTaskIdEvent);
        if (!clearTaskIdEvent.isSuccess()) {
            // Throws with the helper's error tips, so the message-receive update below is skipped.
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
        setOrgMsgRecvCenterStatus(dataEntities, existBillIds);
        // 真实的id
        Set<Long> realSuccessIds = Arrays.stream(queryData).map(item -> item.getLong("id")).collect(Collectors.toSet());
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new TaskCenterDisableValidator());
    }

    /**
     * Gathers the message-receive ids of entries whose linked bill is missing, drops those still
     * used by an enabled entry, and sets status "A" on the rest.
     */
    private void setOrgMsgRecvCenterStatus(DynamicObject[] dataEntities, Set<Long> existBillIds) {
        List<Long> idList = new ArrayList<>(dataEntities.length);
        String collaTaskClass = null;
        for (DynamicObject dataEntity : dataEntities) {
            if (SWCStringUtils.isEmpty(collaTaskClass)) {
                // The entity name is taken from the first entity, and the enabled entries are
                // later queried in that same entity type.
                collaTaskClass = dataEntity.getDynamicObjectType().getName();
            }
            // 已经被删掉了的，要修改规则关联的单据状态为关闭
            long relBillId = dataEntity.getLong("sumverifybillid");
            // Entries with sumverifybillid 0 are never in the set, so they are always added. For
            // example, an entry linked to bill 7 with an empty existBillIds adds its
            // orgmsgrecvcenter id.
            if (!existBillIds.contains(relBillId)) {
                idList.add(dataEntity.getLong("orgmsgrecvcenter.id"));
            }
        }
        // The name stays empty only when there are no entities, so an empty call returns here.
        if (SWCStringUtils.isEmpty(collaTaskClass)) {
            return;
        }
        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(collaTaskClass);
        QFilter msgRecvFilter = new QFilter("orgmsgrecvcenter.id", "in", idList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] databaseEnableTaskRules = taskCenterOrm.query("id,status,enable,orgmsgrecvcenter", new QFilter[]{msgRecvFilter, enableFilter});
        List<Long> removeIds = new ArrayList<>(10);
        if (databaseEnableTaskRules == null || databaseEnableTaskRules.length == 0) {
            // 都没有启用状态的规则，无需要关闭状态的规则关联了，直接校验通过处理关联数据
        } else {
            for (DynamicObject taskRule : databaseEnableTaskRules) {
                removeIds.add(taskRule.getLong("orgmsgrecvcenter.id"));
            }
        }
        // Keeps only records no enabled entry points at; for example, idList [10, 11] with an
        // enabled entry on 11 leaves [10].
        idList.removeAll(removeIds);
        SWCDataServiceHelper msgRecvOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        QFilter taskCenterFilter = new QFilter("id", "in", idList);
        // Only taskcreatestatus is fetched because it is the only field changed.
        DynamicObject[] msgRecvObjs = msgRecvOrm.query("taskcreatestatus", new QFilter[]{taskCenterFilter});
        if (msgRecvObjs == null || msgRecvObjs.length == 0) {
            return;
        }
        for (DynamicObject orgMsgRecvCenterObj : msgRecvObjs) {
            // Every remaining message-receive record gets the code "A" and is written back in a
            // single update.
            orgMsgRecvCenterObj.set("taskcreatestatus", "A");
        }
        msgRecvOrm.update(msgRecvObjs);

    }


}
