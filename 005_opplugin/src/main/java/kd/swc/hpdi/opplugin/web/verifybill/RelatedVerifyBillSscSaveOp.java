/*
 * Adds SummaryVerifyBillSaveValidator only when the operation option currbizappid is present and
 * equals exactly "hpdi" (case-sensitive). Otherwise the save runs with no validator from this
 * plugin.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import kd.bos.dataentity.RefObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillSaveValidator;

/**
 * 关联校验单保存插件（同步服务中心使用，单独加个插件）
 **/
public class RelatedVerifyBillSscSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        RefObject<String> refObject = new RefObject<>();
        if (this.getOption().tryGetVariableValue("currbizappid", refObject)) {
            String currentBizApp = refObject.getValue();
            if ("hpdi".equals(currentBizApp)) {
                e.addValidator(new SummaryVerifyBillSaveValidator());
            }
        }
    }
}
