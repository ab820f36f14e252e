/*
 * Enables the policies of the records by passing the ids that FieldRuleCommonOp collects to the
 * helper, with null as the second argument.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla.fieldrule;

import java.util.List;

import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 字段取值规则启用
 */
public class FieldRuleEnableOp extends FieldRuleCommonOp  {
    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> policyIds) {
        // 执行启用流程引擎
        return PayRollActGrpHelper.enableHrPolicys(policyIds, null);
    }
}
