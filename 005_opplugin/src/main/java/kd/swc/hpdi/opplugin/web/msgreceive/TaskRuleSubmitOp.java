/*
 * Validates task rule submission with both the save validator and the range validator, after
 * loading the entry, collaboration-rule, scene, enable and rule-design fields.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleVerifyRangeValidator;

/**
 * 任务规则提交操作
 *
 */
public class TaskRuleSubmitOp extends AbstractOperationServicePlugIn  {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        //获取字段集合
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
        // Unlike the save operation, submit always adds the range check and never adds the
        // import-only validator.
        args.addValidator(new TaskRuleSaveValidator());
        args.addValidator(new TaskRuleVerifyRangeValidator());
    }
}
