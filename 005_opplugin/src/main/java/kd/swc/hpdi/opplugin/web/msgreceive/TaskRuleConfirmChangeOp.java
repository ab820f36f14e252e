/*
 * Confirm-change operation for task rules that only prepares fields and validates. It loads the
 * entry, collaboration rule, scene, enable, rule design and manual verify fields, then runs the
 * save validator and the range validator.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleVerifyRangeValidator;

/**
 * 外网端任务规则定义操作
 */
public class TaskRuleConfirmChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("collarule");
        fieldKeys.add("collarule.id");
        fieldKeys.add("collaruletype");
        fieldKeys.add("scene");
        fieldKeys.add("enable");
        fieldKeys.add("ruledesign");
        fieldKeys.add("ismanualverify");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The save validator runs here alongside the range validator that
        // TaskRuleCommonRuleEnginDataOp also registers.
        args.addValidator(new TaskRuleSaveValidator());
        args.addValidator(new TaskRuleVerifyRangeValidator());
    }
}
