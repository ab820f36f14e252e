/*
 * Adds no checks at all: validate is empty, so every data entity passes this validator.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务数据推送算薪校验器
 */
public class BizDataCalSalaryValidator extends AbstractValidator {

    public BizDataCalSalaryValidator() {
    }

    /**
     * 无需校验
     */
    public void validate() {
    }
}
