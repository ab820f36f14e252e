/*
 * Registers three validators for saving detail data: basic checks, field-value legality and
 * duplicate-item checks.
 */
package kd.swc.hpdi.opplugin.bizdata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveItemRepeatValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveValueValidator;

/**
 * @Description 措施明细数据保存操作插件
 */
public class BizDataSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The validators are added in this order, and each one checks the records being saved.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 基础校验
        args.addValidator(new BizDataSaveValidator());
        // 校验字段值的合法性
        args.addValidator(new BizDataSaveValueValidator());
        // 校验明细重复
        args.addValidator(new BizDataSaveItemRepeatValidator());
    }
}
