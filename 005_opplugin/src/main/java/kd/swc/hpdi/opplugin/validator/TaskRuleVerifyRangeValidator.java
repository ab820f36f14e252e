/*
 * Validator hook for task rule range checks; validate performs no checks.
 */
package kd.swc.hpdi.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class TaskRuleVerifyRangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 暂不做校验
    }

}
