package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillCreateTaskValidator;

/**
 * 汇总校验单操作-创建任务
 */
public class SummaryVerifyBillCreateTaskOp extends AbstractOperationServicePlugIn {

    /**
     * Only the listed fields are loaded for the operation. These include the enable flag of the
     * referenced task center, which the create-task validator needs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SummaryVerifyBillCreateTaskValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * The body is empty and does not call the base class handler.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
