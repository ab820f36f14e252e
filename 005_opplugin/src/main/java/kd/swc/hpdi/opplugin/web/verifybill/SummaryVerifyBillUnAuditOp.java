/*
 * Un-audit operation for summary verification bills. It loads status, collaboration-task and
 * task-center fields, including rows of the task center's entryentity, and registers
 * SummaryVerifyBillUnAuditValidator. Both transaction hooks only call the base class, so this
 * plugin's own effect is limited to loading fields and validating.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillUnAuditValidator;

/**
 * 汇总校验单操作-反审核
 */
public class SummaryVerifyBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
        // Dotted keys reach through the taskcenter reference, and the entryentity keys load fields
        // of each row of that task center's entry.
        fieldKeys.add("taskcenter.initstatus");
        fieldKeys.add("taskcenter.taskexecutestatus");
        fieldKeys.add("taskcenter.entryentity.payrollactg");
        fieldKeys.add("taskcenter.entryentity.taskexecutestatusent");
        fieldKeys.add("taskcenter.entryentity.ismanualverify");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SummaryVerifyBillUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
