/*
 * Runs the discard plugin's field loading and end-of-transaction work for the unapproved
 * operation, but registers no validator, not even the base class's.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 汇总校验单操作-审批不通过
 */
public class SummaryVerifyBillUnApprovedOp extends SummaryVerifyBillDiscardOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 不添加作废校验器
    }

}
