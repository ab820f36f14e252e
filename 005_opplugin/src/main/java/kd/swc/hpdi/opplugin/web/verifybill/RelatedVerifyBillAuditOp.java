/*
 * Audits verify bills in three stages. Before the transaction, each bill is stamped as audited.
 * After it, bills without a collaboration task get one from CollaMsgVerifyBillHelper, and a
 * BillAuditEvent carrying all the bills is posted to SumVerifyBillEventBus inside a separate
 * transaction. onPreparePropertys loads collatask and the audit fields used here, along with task
 * rule, organization and employee fields on the same bills.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillAuditEvent;

/**
 * description: 审核操作
 *
 */
public class RelatedVerifyBillAuditOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(RelatedVerifyBillAuditOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        //获取字段集合
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("orgmsgrecvcenter.msgcontent");
        fieldKeys.add("org");
        fieldKeys.add("executeseq");
        fieldKeys.add("taskcenter");
        fieldKeys.add("collatask");
        fieldKeys.add("taskrule");
        fieldKeys.add("taskarrange");
        fieldKeys.add("taskarrangev");
        fieldKeys.add("taskarrangeclass");
        //任务规则字段
        fieldKeys.add("taskrule.sourcevid");
        fieldKeys.add("taskrule.immediately");
        fieldKeys.add("taskrule.createorg");
        fieldKeys.add("taskrule.ismanualverify");

        fieldKeys.add("taskrulev");
        fieldKeys.add("taskrulev.sourcevid");
        fieldKeys.add("taskrulev.immediately");
        fieldKeys.add("taskrulev.ismanualverify");
        fieldKeys.add("taskrulev.createorg");

        fieldKeys.add("dutyworkrole");
        fieldKeys.add("changetime");
        fieldKeys.add("orgteam");
        fieldKeys.add("flowtype");

        fieldKeys.add("payrollactgv.id");
        fieldKeys.add("payrollactgv.boid");

        // 审核信息
        fieldKeys.add("auditdate");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");

        fieldKeys.add("collarulevclass");
        fieldKeys.add("collarulev");
        fieldKeys.add("collarulev.boid");

        fieldKeys.add("employee");
        fieldKeys.add("person");
        fieldKeys.add("depemp");
        fieldKeys.add("cmpemp");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        super.beforeExecuteOperationTransaction(event);
        DynamicObject[] dataList = event.getDataEntities();
        // One Date is created before the loop, so every bill in the batch gets the same audit
        // timestamp.
        Date auditDate = new Date();
        //自动更新业务状态为已审核，设置审核时间为操作执行当前日期
        for (DynamicObject object : dataList) {
            // These values are set in beforeExecuteOperationTransaction, so they are on the bills
            // before the transaction body runs.
            object.set("billstatus", "C");
            object.set("auditstatus", "C");
            object.set("auditdate", auditDate);
        }

    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        super.beginOperationTransaction(event);
    }

    /**
     * This only delegates to the base class; RelatedVerifyBillApprovedOp extends this hook to save
     * the bills again.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs event) {
        super.afterExecuteOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();

        // Only bills whose collatask is null are passed on, and bills already linked to a task are
        // left out. With three bills of which one has a task, two go to
        // createCollaTaskFromVerifyBill.
        List<DynamicObject> needCreateTaskCenter = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject collaTask = dataEntity.getDynamicObject("collatask");
            if (collaTask== null) {
                needCreateTaskCenter.add(dataEntity);
            }
        }
        CollaResultEntity<String> collaTaskFromVerifyBill = CollaMsgVerifyBillHelper.getInstance().createCollaTaskFromVerifyBill(needCreateTaskCenter.toArray(new DynamicObject[0]));
        // A failed task creation throws with a localized message, which stops the method before
        // the audit event is posted.
        if(!collaTaskFromVerifyBill.isSuccess()){
            throw new KDBizException(ResManager.loadKDString("在薪酬核定单审核过程中，创建协作任务失败，请联系系统管理员。","SummaryVerifyBillAuditOp_0", "swc-hpdi-opplugin",new Object[0]));
        }

        // requiresNew opens a transaction of its own, so the event handlers' writes commit or roll
        // back apart from any other transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, Object> param = new HashMap<>(16);
            // Handlers find the bills under the key summaryBills.
            param.put("summaryBills", dataEntities);
            BillAuditEvent billAuditEvent = new BillAuditEvent(param);
            SumVerifyBillEventBus.getInstance().post(billAuditEvent);
            // This exception is caught by the block below. A failed event therefore rolls back
            // only the new transaction and is logged at info level, and the audit itself does not
            // fail.
            if (!billAuditEvent.isSuccess()) {
                throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
            }
            txHandle.commit();
        } catch (Exception ex) {
            LOGGER.info("[verifybill] audit pass op error.", ex);
            txHandle.markRollback();
        } finally {
            // close runs in every case, after either commit or markRollback.
            txHandle.close();
        }

    }


}
