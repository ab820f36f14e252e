/*
 * Create-task operation for summary verification bills. It widens the loaded fields, validates
 * with SummaryVerifyBillCreateTaskValidator, and at the end of the transaction passes all
 * remaining bills in one call to CollaMsgVerifyBillHelper to create collaboration tasks. A single
 * unsuccessful result throws a localized error, failing the operation for the whole batch.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillCreateTaskValidator;

/**
 * 汇总校验单操作-创建任务
 */
public class SummaryVerifyBillCreateTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added to the properties the framework loads for each bill, so any field
        // read later by the validator or by task creation needs to appear in this list.
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("executeseq");
        fieldKeys.add("taskarrange");
        fieldKeys.add("taskarrangev");
        fieldKeys.add("taskarrangeclass");
        fieldKeys.add("dutyworkrole");
        fieldKeys.add("changetime");
        fieldKeys.add("orgteam");
        fieldKeys.add("flowtype");
        fieldKeys.add("collarulevclass");
        fieldKeys.add("collarulev");
        fieldKeys.add("employee");
        fieldKeys.add("person");
        fieldKeys.add("depemp");
        fieldKeys.add("cmpemp");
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
     * Creates the collaboration tasks of the bills that passed validation.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The helper receives the whole array at once and returns one result, so there is no
        // per-bill success or partial failure at this level.
        if (!CollaMsgVerifyBillHelper.getInstance().createCollaTaskFromVerifyBill(e.getDataEntities()).isSuccess()) {
            // The message is loaded through ResManager under key SummaryVerifyBillCreateTaskOp_0
            // in the swc-hpdi-opplugin resource project.
            throw new KDBizException(ResManager.loadKDString("创建协作任务失败，请联系系统管理员。",
                "SummaryVerifyBillCreateTaskOp_0", "swc-hpdi-opplugin", new Object[0]));
        }
    }
}
