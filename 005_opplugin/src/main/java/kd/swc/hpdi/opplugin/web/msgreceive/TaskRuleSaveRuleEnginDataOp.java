/*
 * Makes the rule-engine data save load each record's rule design and manual-verification flag, and
 * checks them with TaskRuleVerifyRangeValidator.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.opplugin.validator.TaskRuleVerifyRangeValidator;

/**
 * @Description 保存规则引擎数据
 */
public class TaskRuleSaveRuleEnginDataOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaskRuleSaveRuleEnginDataOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        //获取字段集合
        List<String> fieldKeys = event.getFieldKeys();
        // These fields are loaded here so they are present on the records that the validator
        // checks.
        fieldKeys.add("ruledesign");
        fieldKeys.add("ismanualverify");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Added after any validators the base class registers through the super call above.
        args.addValidator(new TaskRuleVerifyRangeValidator());
    }
}
