/*
 * Field-mapping save step that registers PayRollActGrpFieldMapValidator, so the platform runs
 * those checks before the save.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.cloudcolla.PayRollActGrpFieldMapValidator;

/**
 * @Title: 薪酬核算组字段映射保存操作
 */
public class PayRollActGrpFieldMapSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayRollActGrpFieldMapValidator());
    }

}
