/*
 * Save step that registers PayRollActGrpValidator, so the group is validated before it is saved.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.cloudcolla.PayRollActGrpValidator;

/**
 * @Title: 薪酬核算组保存操作
 */
public class PayRollActGrpSaveOp 	extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayRollActGrpValidator());
    }
}
