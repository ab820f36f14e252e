/*
 * Disables the policies of the records by passing the ids that FieldRuleCommonOp collects to the
 * helper, with null as the second argument.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla.fieldrule;

import java.util.List;

import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 字段取值规则禁用
 */
public class FieldRuleDisableOp extends FieldRuleCommonOp{
    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> policyIds) {
        // 执行禁用流程引擎
        return PayRollActGrpHelper.disableHrPolicys(policyIds, null);
    }
}
